/*
 * Stand-in for the Android support library's ContextCompat (not served by any registry here).
 * Forwards to the platform's permission check on API 23+; below that permissions are granted.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission);
        }
        // Granted here even when the manifest lacks it.
        return PackageManager.PERMISSION_GRANTED;
    }
}
