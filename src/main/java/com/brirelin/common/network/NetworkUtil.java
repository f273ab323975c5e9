/*
 * Classifies the current connection as Wi-Fi, mobile or none from the ConnectivityManager's active
 * network; both isNetworkOn overloads reduce that three-way result to online or offline.
 */
package com.brirelin.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public enum NetworkType {
        TYPE_WIFI, TYPE_MOBILE, TYPE_NOT_CONNECTED
    }

    public static NetworkType getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that exists but is not connected, counts as disconnected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkType.TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.TYPE_WIFI;
        }
        // Any other connected type, such as ethernet, is reported as mobile.
        return NetworkType.TYPE_MOBILE;
    }

    public static boolean isNetworkOn(Context context) {
        return isNetworkOn(getConnectivityStatus(context));
    }

    public static boolean isNetworkOn(NetworkType type) {
        // A null type counts as offline, so callers may pass an unknown status.
        return type != null && type != NetworkType.TYPE_NOT_CONNECTED;
    }
}
