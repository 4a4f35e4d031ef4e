/*
 * Answers whether the active network is connected, using the application context that init keeps.
 * Before init, or without a connectivity service or active network, the answer is false.
 */
package com.garvevik.construction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network connection now; the audio cache service sets it up. */
final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field never holds
        // an activity or service.
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager = appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
