/*
 * Receives a broadcast and passes only its Context to the static IUpdateNetworkListener. The
 * Intent is never inspected, so any broadcast routed to this receiver counts as a network change.
 * With no listener set, the event is only logged.
 */
package com.brirelin.common.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AUpdateNetworkChangeHandler extends BroadcastReceiver {

    //<editor-fold desc="Static Methods">
    public static IUpdateNetworkListener listener = null;

    public static IUpdateNetworkListener getListener() {
        return listener;
    }

    public static void setListener(IUpdateNetworkListener listener) {
        AUpdateNetworkChangeHandler.listener = listener;
    }
    //</editor-fold>

    //<editor-fold desc="Public/Protected Methods">
    @Override
    public void onReceive( Context context, Intent intent ) {
        Log.e( "varr AUpdateNetworkChangeHandler", "onReceive listener:" + listener );
        if ( listener != null ) {
            listener.networkChangeFired(context);
        }
    }
    //</editor-fold>

}
