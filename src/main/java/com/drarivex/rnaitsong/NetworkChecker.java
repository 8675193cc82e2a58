package com.drarivex.rnaitsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context: the application is taken from
 * ActivityThread.currentApplication() by reflection. Without an application the device counts as
 * online, so nothing is refused only because the check could not be made.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isOnline() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Automatic downloads only run on a connected network that is not metered.
     */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        return isOnline() && (manager == null || !manager.isActiveNetworkMetered());
    }

    private static ConnectivityManager getConnectivityManager() {
        Object application;
        try {
            application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
        if (application instanceof Context)
            return (ConnectivityManager) ((Context) application).getSystemService(Context.CONNECTIVITY_SERVICE);
        return null;
    }
}
