/*
 * Answers whether the application's active network is connected or available, using the
 * ConnectivityManager of the current application; each check is false when there is no
 * application, no manager or no active network.
 */
package com.cyreren.mehrab;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the running application, read from its ConnectivityManager.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * Returns null at any missing step, which both checks turn into false.
     */
    private static NetworkInfo activeNetwork() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }
}
