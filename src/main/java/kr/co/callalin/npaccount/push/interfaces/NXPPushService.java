package kr.co.callalin.npaccount.push.interfaces;

import android.content.Context;
import android.os.Bundle;

/**
 * The push server side of one version: token registration, and the receive and click reports of
 * a push message (the bundle holds the message's data).
 */
public interface NXPPushService
{
    void registerPush(Context context, String pushKey);

    void handlePushClickEvent(Context context, Bundle bundle);

    void handlePushReceiveEvent(Context context, Bundle extraBundle, boolean isForeground);
}
