/*
 * Builds the explicit intent that starts MainActivity from any context.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

/** Intents that open the main activity. */
public class MainActivityIntents {
    public static Intent create(Context context) {
        return new Intent(context, MainActivity.class);
    }
}
