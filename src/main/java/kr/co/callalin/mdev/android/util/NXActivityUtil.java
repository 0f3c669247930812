package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class NXActivityUtil {

	/**
	 * Whether some installed activity takes the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Class name of the app's launcher activity, or null when it has none.
	 */
	public static String getLuancherActivityName(Context context) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null) {
			return null;
		}
		return launchIntent.getComponent().getClassName();
	}
}
