package kr.co.callalin.npaccount.push;

import kr.co.callalin.npaccount.push.interfaces.NXPPushFactory;
import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;

/**
 * Version 2: token, receive and click go to the push server (NXPPushServiceImplV2).
 */
public class NXPPushFactoryV2 implements NXPPushFactory
{
    @Override
    public NXPPushService createService()
    {
        return new NXPPushServiceImplV2();
    }

    /**
     * No push setting of this version yet.
     */
    @Override
    public NXPPushSetting createSetting()
    {
        return null;
    }

    /**
     * No push settings screen of this version yet.
     */
    @Override
    public NXPPushMenu createMenu()
    {
        return null;
    }
}
