/*
 * Engine-facing subclass that marks itself as an engine. For foreground remote messages notify
 * forwards the meta JSON to the Unity and Unreal bridges; it posts a notification when forwarding
 * fails for a non-forced message, and always for a forced one. onLocalPush splits the same way,
 * forwarding to the bridges in the foreground and posting a notification otherwise.
 */
package kr.co.callalin.npaccount.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.callalin.core.log.ToyLog;

import kr.co.callalin.npaccount.jnisupport.NXPUnity;
import kr.co.callalin.npaccount.jnisupport.NXPUnreal;

public class NXPFcmMessagingService extends NXPBaseFcmMessagingService  {

    public NXPFcmMessagingService() {
        // Passing true routes foreground remote messages in the base class to notify below.
        super("NXPFcmMessagingService", true);
        ToyLog.d("NXFcmNoti : NXPFcmMessagingService");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        ToyLog.d("NXFcmNoti : Unity onMessageReceived");
    }

    @Override
    protected void notify(NXNotification notification, Bundle messageData) {
        ToyLog.d("NXFcmNoti : Unity sendNotification");

        boolean isForce = notification.isForce;
        boolean isSentToUnity = false;
        try {
            ToyLog.d("NXFcmNoti : Unity sendMessage");
            // Unity is tried first, and isSentToUnity records its success; if Unreal then throws
            // UnsatisfiedLinkError, no extra notification is posted.
            NXPUnity.unitySendMessage("NPAccount", "OnReceiveNotification", notification.metaString);
            isSentToUnity = true;
            NXPUnreal.sendMessageToUnreal(notification.metaString);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            // When no engine got it, a non-forced message falls back to a notification. A forced
            // message is posted below in either case, so it is shown exactly once.
            if (!isForce && !isSentToUnity) {
                NXPBaseFcmMessagingService.sendNotification(this, notification, messageData, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // For other exceptions a non-forced message is posted whether or not Unity received
            // it.
            if (!isForce) {
                NXPBaseFcmMessagingService.sendNotification(this, notification, messageData, true);
            }
        }

        // Forced messages are posted after the forwarding attempt, whatever its outcome.
        if (isForce) {
            NXPBaseFcmMessagingService.sendNotification(this, notification, messageData, true);
        }
    }


    /**
     * Hides the base method; in the foreground it only forwards to the bridges and posts nothing,
     * and errors from the bridges are not caught here.
     */
    public static void onLocalPush(Context context, Bundle bundle) {

        ToyLog.d("NXFcmNoti : Unity onLocalPush");

        NXNotification notification = new NXNotification(context, bundle);

        if (isRunningForeground(context)) {
            ToyLog.d("NXFcmNoti : Unity sendMessage");
            NXPUnity.unitySendMessage("NPAccount", "OnReceiveNotification", notification.metaString);
            NXPUnreal.sendMessageToUnreal(notification.metaString);
        }
        else {
            sendNotification(context, notification, bundle, false);
        }
    }
}
