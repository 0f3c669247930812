package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kr.co.callalin.mdev.log.NXLog;

public class NXApplicationUtil {

	/**
	 * The application's manifest meta-data value as text, whatever type aapt gave it (a number
	 * written as android:value comes back as its digits). Null when the key is absent.
	 */
	public static String getAppMetaDataTypeString(Context context, String key) {
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData == null) {
				return null;
			}
			Object value = applicationInfo.metaData.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			NXLog.error("getAppMetaDataTypeString : " + e);
			return null;
		}
	}
}
