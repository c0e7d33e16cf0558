package yo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Intents that open the main activity. */
public class MainActivityIntents {
    /** The main activity is named by its class name, so this compiles before the activity is in. */
    public static Intent create(Context context) {
        return new Intent().setComponent(new ComponentName(context, "yo.activity.MainActivity"));
    }
}
