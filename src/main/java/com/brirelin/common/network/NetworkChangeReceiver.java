/*
 * Receives a broadcast, asks NetworkUtil for the current connectivity type and forwards it to a
 * single static observer that all receiver instances share.
 */
package com.brirelin.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static INetworkStatusMainObserver observer;

    public static void setMainObserver(INetworkStatusMainObserver observer) {
        NetworkChangeReceiver.observer = observer;
    }

    /**
     * Clears only when the given observer is still the registered one, so releasing an old
     * observer cannot drop a newer registration.
     */
    public static void clearMainObserver(INetworkStatusMainObserver observer) {
        if (NetworkChangeReceiver.observer == observer) {
            setMainObserver(null);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkUtil.NetworkType status = NetworkUtil.getConnectivityStatus(context);
        Log.d("varrav_cmn", "NetworkChangeReceiver status:" + status);
        if (observer != null) {
            observer.mainNetworkStatusChanged(status);
        }
    }
}
