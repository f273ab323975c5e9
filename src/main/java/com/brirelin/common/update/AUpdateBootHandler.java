/*
 * Receives a broadcast and passes its Context to the IUpdateBootListener held in a static field
 * that every instance of this receiver shares. The listener must be set through setListener before
 * the broadcast arrives. If it is still null, onReceive only logs the event and drops it.
 */
package com.brirelin.common.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AUpdateBootHandler extends BroadcastReceiver {

    //<editor-fold desc="Static Methods">
    public static IUpdateBootListener listener = null;

    public static IUpdateBootListener getListener() {
        return listener;
    }

    public static void setListener(IUpdateBootListener listener) {
        AUpdateBootHandler.listener = listener;
    }
    //</editor-fold>

    //<editor-fold desc="Public/Protected Methods">
    @Override
    public void onReceive( Context context, Intent intent ) {
        Log.e( "varr AUpdateBootHandler", "onReceive listener:" + listener );
        if ( listener != null ) {
            listener.bootFired( context );
        }
    }
    //</editor-fold>

}
