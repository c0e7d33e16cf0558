package app.main;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * Starts screens from a fragment for a result and hands the result back: to the listener
 * registered for its request code, or else, for the default code, to onResult.
 */
public class ActivityRouter {
    public final Signal<Result> onResult = new Signal<>();
    public final Signal<Result> resultSignal = onResult;
    private final Map<Integer, EventListener<Result>> listeners = new HashMap<>();
    private final int defaultCode;

    public ActivityRouter() {
        this(17);
    }

    public ActivityRouter(int defaultCode) {
        this.defaultCode = defaultCode;
    }

    public void register(int requestCode, EventListener<Result> listener) {
        listeners.put(requestCode, listener);
    }

    public void addResultListener(int requestCode, EventListener<Result> listener) {
        register(requestCode, listener);
    }

    public void start(Fragment fragment, Intent intent) {
        startActivityForResult(defaultCode, fragment, intent);
    }

    public void startActivity(Fragment fragment, Intent intent) {
        start(fragment, intent);
    }

    public void startForResult(Fragment fragment, Intent intent) {
        start(fragment, intent);
    }

    public void startForResult(int requestCode, Fragment fragment, Intent intent) {
        startActivityForResult(requestCode, fragment, intent);
    }

    public void startActivityForResult(int requestCode, Fragment fragment, Intent intent) {
        fragment.startActivityForResult(intent, requestCode);
    }

    /** resume (args[0]) tells whether the result came with the screen's own resume. */
    public boolean handleResult(int requestCode, int resultCode, Intent data, boolean resume) {
        Result result = new Result(resultCode, data, resume);
        EventListener<Result> listener = listeners.get(requestCode);
        if (listener != null) {
            listener.onEvent(result);
            return true;
        }
        if (requestCode != defaultCode) return false;
        onResult.dispatch(result);
        return true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return handleResult(requestCode, resultCode, data, true);
    }

    public static class Result {
        public final boolean ok;
        public final int resultCode;
        public final Intent data;
        public final Object[] args;
        public final Object[] values;

        public Result(int resultCode, Intent data, Object... args) {
            this.ok = resultCode == Activity.RESULT_OK;
            this.resultCode = resultCode;
            this.data = data;
            this.args = args;
            this.values = args;
        }
    }
}
