package app.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The base of the app's fragments: doCreateView makes the view (kept in rootView), doDestroy runs
 * once when the fragment is destroyed, doBackPressed is asked first when back is pressed.
 */
public abstract class BaseFragment extends Fragment {
    protected String logTag = getClass().getSimpleName();
    protected View rootView;
    protected boolean disposed;
    protected boolean paused;

    public void setLogTag(String tag) {
        logTag = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = doCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroy() {
        disposed = true;
        doDestroy();
        super.onDestroy();
    }

    /** Whether the fragment consumed the back press. */
    public boolean doBackPressed() {
        return false;
    }

    public void doDestroy() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Intent getIntent() {
        return getActivity() == null ? null : getActivity().getIntent();
    }

    public void finishWithResult(int resultCode, Intent data) {
        if (getActivity() == null) return;
        getActivity().setResult(resultCode, data);
        getActivity().finish();
    }

    public void setTitle(CharSequence title) {
        if (getActivity() != null) getActivity().setTitle(title);
    }

    public void invalidateOptionsMenu() {
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    public void setOptionsMenuEnabled(boolean enabled) {
        setHasOptionsMenu(enabled);
    }

    /** A child screen opens over this one; the main screen counts them (and pauses meanwhile). */
    public void incrementBusy() {
    }

    /** A child screen that incrementBusy counted is gone. */
    public void decrementBusy() {
    }

    /** The view with the id in the fragment's view, else in its activity's. */
    public View findViewById(int id) {
        View view = rootView == null ? null : rootView.findViewById(id);
        return view != null || getActivity() == null ? view : getActivity().findViewById(id);
    }
}
