/*
 * Passes NXGcmIntentService's class name to its base receiver and adds only a log line after the
 * base handles each broadcast.
 */
package kr.co.callalin.npaccount.gcm;

import android.content.Context;
import android.content.Intent;

import kr.co.callalin.mdev.log.NXLog;

public class NXGcmBroadcastReceiver extends NXBaseGcmBroadcastReceiver {
	public NXGcmBroadcastReceiver(){
		super(NXGcmIntentService.class.getName());
		NXLog.debug("NXGcmBroadcast : NXGcmBroadcastReceiver");
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        NXLog.debug("NXGcmBroadcast : Unity onReceive");
    }
}
