package kr.co.callalin.npaccount.push.interfaces;

import android.app.Activity;

import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The push settings screen of one version, showing and changing the policies through the setting.
 */
public interface NXPPushMenu
{
    void showMenu(Activity activity, NXPPushSetting setting, NXPPushMenuOption option, NPListener listener);
}
