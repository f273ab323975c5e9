/*
 * Receives a broadcast and passes both the Context and the unchanged Intent to the static
 * IUpdateAlarmListener. The listener is process-wide state set through setListener. If it is still
 * null when the broadcast arrives, the event is logged and then lost, because the receiver keeps
 * nothing for later delivery.
 */
package com.brirelin.common.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AUpdateHandler extends BroadcastReceiver {

	//<editor-fold desc="Log">
	protected String logPrefix = "varr uh:";
	//</editor-fold>

	//<editor-fold desc="Listeners">
	public static IUpdateAlarmListener listener = null;
	//</editor-fold>

	//<editor-fold desc="Static Methods">
	static IUpdateAlarmListener getListener() {
		return listener;
	}

	public static void setListener(IUpdateAlarmListener listener) {
		AUpdateHandler.listener = listener;
	}
	//</editor-fold>

	//<editor-fold desc="Public/Protected Methods">
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(logPrefix, "Alarm.onReceive listener:"+listener );
        if (listener != null) {
            listener.alarmFired(context,intent);
        }
    }
	//</editor-fold>

}
