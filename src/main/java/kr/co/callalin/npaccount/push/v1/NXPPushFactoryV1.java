package kr.co.callalin.npaccount.push.v1;

import android.content.Context;
import android.os.Bundle;

import com.callalin.core.log.ToyLog;

import kr.co.callalin.npaccount.push.NXPPushMenuImpl;
import kr.co.callalin.npaccount.push.interfaces.NXPPushFactory;
import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;

/**
 * Version 1 (the default): the push server knows no token, receive or click of this version, so
 * its service only logs them, and its setting keeps the push policies on the device.
 */
public class NXPPushFactoryV1 implements NXPPushFactory
{
    @Override
    public NXPPushService createService()
    {
        return new NXPPushService()
        {
            @Override
            public void registerPush(Context context, String pushKey)
            {
                ToyLog.d("push version 1 : registerPush is not sent.");
            }

            @Override
            public void handlePushClickEvent(Context context, Bundle bundle)
            {
                ToyLog.d("push version 1 : click event is not sent.");
            }

            @Override
            public void handlePushReceiveEvent(Context context, Bundle extraBundle, boolean isForeground)
            {
                ToyLog.d("push version 1 : receive event is not sent.");
            }
        };
    }

    @Override
    public NXPPushSetting createSetting()
    {
        return new NXPPushSettingImplV1();
    }

    @Override
    public NXPPushMenu createMenu()
    {
        return new NXPPushMenuImpl();
    }
}
