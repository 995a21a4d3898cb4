/*
 * Static helpers for download checks: setContext stores the application context, isDownloadAllowed
 * needs that context to find a connected active network, and isStorageAvailable tests only whether
 * external storage is mounted.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    /** Called by the activities; downloads are refused until a context is set. */
    public static void setContext(Context context) {
        // The application context is kept instead of the caller's, so this static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, or when it is not yet connected.
        return info != null && info.isConnected();
    }
}
