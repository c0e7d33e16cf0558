package app.main;

/** Gets the grant results of a permission request, one per permission asked. */
public interface PermissionCallback {
    void onResult(int[] grantResults);
}
