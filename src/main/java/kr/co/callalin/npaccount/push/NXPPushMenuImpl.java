package kr.co.callalin.npaccount.push;

import android.app.Activity;

import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The push settings menu of both versions: the push and SMS settings screen. The screen turns
 * push on and off through the account (NPAccount.setPushAgreement), not through the setting, and
 * hands the listener each result the user confirmed.
 */
public class NXPPushMenuImpl implements NXPPushMenu
{
    @Override
    public void showMenu(Activity activity, NXPPushSetting setting, NXPPushMenuOption option, NPListener listener)
    {
        NPPushSettingDialog dialog = (option == null)
                ? NPPushSettingDialog.newInstance("", "", "")
                : NPPushSettingDialog.newInstance(option.title, option.pushTitle, option.smsTitle);
        dialog.setResultListener(listener);
        dialog.showDialog(activity, NPPushSettingDialog.TAG);
    }
}
