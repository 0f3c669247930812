package kr.co.callalin.npaccount.push;

import kr.co.callalin.npaccount.push.interfaces.NXPPushFactory;
import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;

/**
 * Version 2: token, receive, click and the push policies go to the push server
 * (NXPPushServiceImplV2, NXPPushSettingImplV2).
 */
public class NXPPushFactoryV2 implements NXPPushFactory
{
    @Override
    public NXPPushService createService()
    {
        return new NXPPushServiceImplV2();
    }

    @Override
    public NXPPushSetting createSetting()
    {
        return new NXPPushSettingImplV2();
    }

    @Override
    public NXPPushMenu createMenu()
    {
        return new NXPPushMenuImpl();
    }
}
