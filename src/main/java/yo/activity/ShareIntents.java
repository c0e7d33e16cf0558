/*
 * Checks an intent's action and MIME type.
 */
package yo.activity;

import android.content.Intent;

/** Tells the share intents (SEND of an image) apart from the others. */
public class ShareIntents {
    public static boolean isShareIntent(Intent intent) {
        // The intent must not be null. For example, SEND with "image/png" matches, while SEND with
        // "text/plain" or with no type does not.
        String type = intent.getType();
        return Intent.ACTION_SEND.equals(intent.getAction()) && type != null && type.startsWith("image/");
    }
}
