package kr.co.callalin.npaccount.push;

/**
 * Options of the push settings screen, as NXPPush.showPushSettingDialog hands them to the menu:
 * the screen's title and the labels of its push and phone rows. An empty label keeps the
 * screen's own text.
 */
public class NXPPushMenuOption
{
    public String title;
    public String pushTitle;
    public String smsTitle;

    public NXPPushMenuOption(String title, String pushTitle, String smsTitle)
    {
        this.title = title;
        this.pushTitle = pushTitle;
        this.smsTitle = smsTitle;
    }
}
