package kr.co.callalin.android.sns.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.callalin.mdev.log.NXLog;

/**
 * Facebook sharing: the text goes to the Facebook app, as the share screen's other targets go to
 * theirs.
 */
public class NPFacebook {
    final public static String PACKAGE_NAME = "com.facebook.katana";

    public NPFacebook(Activity activity) {
    }

    /**
     * Shares "[title]\ncontent\nurl" through the Facebook app; savedInstanceState is the share
     * screen's state and is not needed to start the app.
     */
    public void share(Activity activity, Bundle savedInstanceState, String title, String content, String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "[" + title + "]\n" + content + "\n" + url);
        shareIntent.setPackage(PACKAGE_NAME);
        NXLog.debug("facebook share : " + url);
        activity.startActivity(shareIntent);
    }
}
