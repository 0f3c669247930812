package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the SNS login plugins (email, Google): each answers the same calls through an
 * NPAuthListener and keeps its own values in the SNS preference file.
 */
public abstract class NPAuthPlugin {
	private static final String NPSNS_PREF_NAME = "NPSNSPref";

	protected Context applicationContext;
	/**
	 * The caller's session as NXToySession JSON, handed to the plugin's requests; null or empty
	 * means a new session.
	 */
	public String extraData;

	public NPAuthPlugin(Context context) {
		this.applicationContext = context.getApplicationContext();
	}

	protected SharedPreferences getPref() {
		return applicationContext.getSharedPreferences(NPSNS_PREF_NAME, Context.MODE_PRIVATE);
	}

	protected SharedPreferences.Editor getEditor() {
		return getPref().edit();
	}

	public abstract void login(Activity activity, NPAuthListener listener);

	public abstract void logout(Context context, NPAuthListener listener);

	public abstract void getUserInfo(Context context, NPAuthListener listener);

	public abstract void getFriends(Context context, boolean nextPage, NPAuthFriendsListener listener);

	public abstract void getAccessToken(Context context, NPAuthListener listener);

	public abstract void isConnect(Context context, NPAuthListener listener);

	public abstract boolean isConnected();

	public abstract String getServiceName();
}
