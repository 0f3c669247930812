/*
 * Forwards incoming push intents that carry a senderNPSN extra to an intent service, by default
 * NXBaseGcmIntentService, started with a wake lock through WakefulBroadcastReceiver. Other intents
 * are left alone apart from the ordered-broadcast result code.
 */
package kr.co.callalin.npaccount.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import kr.co.callalin.mdev.log.NXLog;

public class NXBaseGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * A subclass can pass another service class name, which is looked up under the app's own
     * package name.
     */
    private String intentServiceClassName = NXBaseGcmIntentService.class.getName();

    public NXBaseGcmBroadcastReceiver() {
    }

    public NXBaseGcmBroadcastReceiver(String intentServiceClassName) {
        super();
        this.intentServiceClassName = intentServiceClassName;
        NXLog.debug("NXBaseGcmBroadcast : " + intentServiceClassName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NXLog.debug("NXGcmBroadcast : Base Broadcast Receiver");
        if(isOrderedBroadcast()){
            setResultCode(Activity.RESULT_OK);
        }
        if(intent.getExtras() != null && intent.getExtras().containsKey("senderNPSN")){
            // Explicitly specify the service that will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    intentServiceClassName);
            // 이제 리시버 컴포넌트를 서비스의 컴포넌트 이름으로 설정합니다.
            startWakefulService(context, (intent.setComponent(comp)));

            if(isOrderedBroadcast()){
                // Aborting happens only for matched intents, so unmatched ordered broadcasts still
                // reach later receivers.
                abortBroadcast();
            }
        }
    }
}
