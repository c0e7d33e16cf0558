package core.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import app.main.PermissionCallback;

/**
 * Asks for permissions from an activity and hands the grant results, which the screen forwards to
 * onRequestPermissionsResult, to the callback of that request code. Permissions granted already
 * are answered at once.
 */
public class PermissionUiController {
    private Activity activity;
    private final Map<Integer, PermissionCallback> callbacks = new HashMap<>();

    public PermissionUiController(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
        int[] granted = new int[permissions.length];
        boolean all = true;
        for (int i = 0; i < permissions.length; i++) {
            granted[i] = ActivityCompat.checkSelfPermission(activity, permissions[i]);
            all &= granted[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            callback.onResult(granted);
            return;
        }
        callbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.remove(requestCode);
        if (callback != null) callback.onResult(grantResults);
    }

    public void dispose() {
        callbacks.clear();
        activity = null;
    }
}
