/*
 * Builds the recognizer intent and checks whether any activity answers it.
 */
package common.android.platform.util;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/** Speech input through the platform's recognizer, where the device has one. */
public final class VoiceRecognition {
    private VoiceRecognition() {
    }

    public static Intent createIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks the recognizer for a single best transcript.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    public static boolean isAvailable(Context context) {
        // Queries the very intent that createIntent builds, so true means starting that intent has
        // at least one handler.
        return !context.getPackageManager().queryIntentActivities(createIntent(), 0).isEmpty();
    }
}
