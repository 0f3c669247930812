package kr.co.callalin.mdev.android.util;

import android.app.Activity;
import android.content.Intent;

public class NXActivityUtil {

	/**
	 * The class name of the app's launcher activity, or null when the app has none.
	 */
	public static String getLuancherActivityName(Activity activity) {
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return null;
		}
		return launchIntent.getComponent().getClassName();
	}
}
