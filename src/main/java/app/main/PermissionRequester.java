package app.main;

import androidx.fragment.app.Fragment;

import core.permission.PermissionUiController;

/** The main screen's permission requests: PermissionUiController on the fragment's activity. */
public class PermissionRequester extends PermissionUiController {
    public PermissionRequester(Fragment fragment) {
        super(fragment.getActivity());
    }

    public void request(int requestCode, String[] permissions, PermissionCallback callback) {
        requestPermissions(requestCode, permissions, callback);
    }
}
