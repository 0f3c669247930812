package kr.co.callalin.npaccount.push.interfaces;

/**
 * One factory per push service version; NXPPush picks it from the manifest's push version.
 */
public interface NXPPushFactory
{
    NXPPushService createService();

    NXPPushSetting createSetting();

    NXPPushMenu createMenu();
}
