/*
 * isTv reads DeviceInfo's value, fixed when that class loaded; isPackageInstalled asks the package
 * manager for the package's info.
 */
package platform.android.system.util;

import android.content.Context;
import android.content.pm.PackageManager;

import lib.android.DeviceInfo;

/** Facts about the device and its installed apps. */
public final class AndroidUtil {
    private AndroidUtil() {
    }

    public static boolean isTv() {
        return DeviceInfo.isTv;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
