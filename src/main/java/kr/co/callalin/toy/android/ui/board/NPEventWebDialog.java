/*
 * Shows an event page in a full-screen web dialog, loading the given URL with extra x-toy headers
 * that carry the current session and account data. newInstance stores the URL under "url", and
 * loadURL attaches a header map that is built fresh for each load.
 */
package kr.co.callalin.toy.android.ui.board;

import android.os.Build;
import android.os.Bundle;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NPAccount;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

public class NPEventWebDialog extends NPWebDialogFullScreen {
	public static final String TAG = "NPEventWebDialog";

	public NPEventWebDialog() {
	}

	public static NPEventWebDialog newInstance(String url) {
		NPEventWebDialog frag = new NPEventWebDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString("url", url);
		frag.setArguments(args);
		return frag;
	}

	private Map<String, String> getEventToyExtraHeader() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		NPAccount account = NPAccount.getInstance();
		NXToySession session = NXToySessionManager.getInstance().getSession();

		// The values are read from the session and account on every load, not cached. npsn is
		// converted with String.valueOf because header values must be strings.
		extraHeaders.put("x-toy-npsn", String.valueOf(session.getNpsn()));
		extraHeaders.put("x-toy-nptoken", session.getNptoken());
		extraHeaders.put("x-toy-npacode", session.getNpaCode());
		extraHeaders.put("x-toy-country", account.getCountry().getCountryCode());
		extraHeaders.put("x-toy-language", account.getLocale().getLocaleCode());
		extraHeaders.put("x-toy-os", "Android_" + Build.VERSION.RELEASE);

		return extraHeaders;
	}

	@Override
	protected void loadURL(String url) {
		currentWebView.loadUrl(url, getEventToyExtraHeader());
	}
}
