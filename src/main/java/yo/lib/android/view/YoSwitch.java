/*
 * Adds nothing to SwitchCompat; the two-argument constructor lets layouts inflate it from XML.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/** The app's on/off switch. */
public class YoSwitch extends SwitchCompat {
    public YoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
