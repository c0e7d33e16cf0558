/*
 * Collects extras in a private bundle, and build hands out copies of it.
 */
package yo.widget;

import android.os.Bundle;

/** Extras that a widget's click intent carries. */
public class WidgetExtras {
    private final Bundle extras = new Bundle();


    public Bundle build() {
        return new Bundle(extras);
    }
}
