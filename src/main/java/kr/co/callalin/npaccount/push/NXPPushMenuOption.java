package kr.co.callalin.npaccount.push;

/**
 * Options of the push settings screen, as NXPPush.showPushSettingDialog hands them to the menu.
 */
public class NXPPushMenuOption
{
}
