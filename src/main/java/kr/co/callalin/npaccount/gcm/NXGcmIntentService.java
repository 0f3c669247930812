/*
 * Engine-mode service that forwards foreground pushes to Unity as the raw meta JSON. If the native
 * call fails, it posts an ordinary notification instead. onLocalPush sends foreground local pushes
 * only to Unity.
 */
package kr.co.callalin.npaccount.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import kr.co.callalin.mdev.log.NXLog;

public class NXGcmIntentService extends NXBaseGcmIntentService {
	
	public NXGcmIntentService(){
		super("NXGcmIntentService", true);
        NXLog.debug("NXGcmNoti : NXGcmIntentService");
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        NXLog.debug("NXGcmNoti : Unity onHandleIntent");
    }

    @Override
    protected void notify(NXBaseGcmIntentService.NXNotification noti){
        NXLog.debug("NXGcmNoti : Unity sendNotification");
        boolean isForce = noti.isForce;
        try {
            NXLog.debug("NXGcmNoti : Unity sendMessage");
            // Delivers the meta string to the OnReceiveNotification method of the NPAccount game
            // object.
            UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", noti.metaString);
        }catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            if(isForce == false){
                sendNotification(this, noti);
            }
        }catch (Exception e){
            e.printStackTrace();
            if(isForce == false ){
                sendNotification(this, noti);
            }
        }
        // Forced messages are posted here whether or not the send failed; the catch blocks skip
        // them so they are never posted twice.
        if(isForce == true){
            sendNotification(this, noti);
        }
    }

    /**
     * Unlike the base version, a foreground local push goes only to Unity, with no notification
     * and no fallback.
     */
    public static void onLocalPush(Context context, Bundle bundle){
        NXLog.debug("NXGcmNoti : Unity onLocalPush");
        NXBaseGcmIntentService.NXNotification msg = new NXBaseGcmIntentService.NXNotification(context, bundle);
        boolean isRunningForeground = isRunningForeground(context);
        if(isRunningForeground){
            NXLog.debug("NXGcmNoti : Unity sendMessage");
            UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", msg.metaString);
        }else{
            sendNotification(context, msg);
        }
    }
}
