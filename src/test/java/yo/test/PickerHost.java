/*
 * A bare activity that sets a Material light theme, fills its window with one placeholder and adds
 * the location picker fragment to it at once.
 */
package yo.test;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;
import yo.host.ui.location.LocationPickerFragment;

/** The tests' host of the location picker, as a widget's configuration screen hosts it. */
public class PickerHost extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the fragment's
        // views.
        setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout placeholder = new FrameLayout(this);
        placeholder.setId(R.id.fragment_placeholder);
        setContentView(placeholder);
        // commitNow adds the fragment synchronously, so it exists as soon as onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, new LocationPickerFragment()).commitNow();
    }
}
