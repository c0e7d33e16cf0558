package app.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import rs.lib.mp.thread.ThreadController;
import yo.app.R;

/**
 * The base of the app's screens: doCreate runs once the activity is created (it sets the content),
 * then the fragment that doCreateFragment gives is placed in the container id (if one is given);
 * back goes to that fragment first (BaseFragment.doBackPressed).
 */
public abstract class BaseActivity<F extends Fragment> extends AppCompatActivity {
    protected final ThreadController controller;
    private final int containerId;
    private boolean ready;
    private F fragment;

    public BaseActivity(ThreadController controller) {
        this(controller, 0);
    }

    public BaseActivity(ThreadController controller, int containerId) {
        this.controller = controller;
        this.containerId = containerId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doCreate(savedInstanceState);
        if (containerId != 0) {
            fragment = (F) getSupportFragmentManager().findFragmentById(containerId);
            if (fragment == null) {
                fragment = doCreateFragment(savedInstanceState);
                getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitNow();
            }
        }
        ready = true;
    }

    @Override
    protected void onDestroy() {
        if (ready) doDestroy();
        ready = false;
        super.onDestroy();
    }

    protected abstract void doCreate(Bundle savedInstanceState);

    protected void doDestroy() {
    }

    protected F doCreateFragment(Bundle savedInstanceState) {
        return null;
    }

    public F getFragment() {
        return fragment;
    }

    /** Whether doCreate has run and the screen is not destroyed yet. */
    public boolean isReady() {
        return ready;
    }

    /** The layout's toolbar (id toolbar), made the action bar. */
    public Toolbar getActionBarToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && getSupportActionBar() == null) setSupportActionBar(toolbar);
        return toolbar;
    }

    /** Goes to the parent screen the manifest names, or back when it names none. */
    public void navigateUpOrBack(Activity activity, Intent upIntent) {
        if (upIntent == null) upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null) {
            activity.onBackPressed();
            return;
        }
        NavUtils.navigateUpTo(activity, upIntent);
    }

    @Override
    public void onBackPressed() {
        Fragment current = containerId == 0 ? null : getSupportFragmentManager().findFragmentById(containerId);
        if (current instanceof BaseFragment && ((BaseFragment) current).doBackPressed()) return;
        super.onBackPressed();
    }
}
