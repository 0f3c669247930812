package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import kr.co.callalin.mdev.log.NXLog;

public class NXTelephonyUtil {

	/**
	 * The device's own number; null when the SIM holds none, "" without the phone permission.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			NXLog.error("getPhoneNumber : " + e.getMessage());
			return "";
		}
	}
}
