/*
 * Stand-in for the Android support library's ActivityCompat (not served by any registry here).
 * Forwards to the platform's runtime permissions on API 23+; below that every permission is
 * granted at install time.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        } else {
            int[] grants = new int[permissions.length];
            java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
            // Called synchronously here; the support library posts this callback to the main
            // thread.
            activity.onRequestPermissionsResult(requestCode, permissions, grants);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }
}
