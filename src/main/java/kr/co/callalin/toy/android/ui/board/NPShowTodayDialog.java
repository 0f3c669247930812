/*
 * Shows a full-screen web page for a group code passed at creation, addressed with the stored
 * service client id and loaded with the shared toy headers.
 */
package kr.co.callalin.toy.android.ui.board;

import android.os.Bundle;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.util.NXStringUtil;
import com.callalin.core.preference.NXToyCommonPreferenceController;

public class NPShowTodayDialog extends NPWebDialogFullScreen {

	public static final String TAG = "NPShowTodayDialog";
	
	private static final String KEY_GROUP_CODE = "groupCode";
	private static final String baseUrl = "https://m.portal.example/today?client_id=%s&gruopCode=%d";
	
	public static NPShowTodayDialog newInstance(int groupCode) {
		NPShowTodayDialog dialog = new NPShowTodayDialog();
		
		Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putInt(KEY_GROUP_CODE, groupCode);
        dialog.setArguments(args);
        
        return dialog;
	}
	
	@Override
	public String getURL() {
		int groupCode = getArguments().getInt(KEY_GROUP_CODE, 0);
		// A null client id is turned into an empty string before the check, so the format call
		// runs only when NXStringUtil.isNotNull accepts the id. For example, with id "abc" and
		// group 3 the query ends client_id=abc&gruopCode=3.
		String clientID = NXToyCommonPreferenceController.getInstance().getServiceClientId() == null ? "" : NXToyCommonPreferenceController.getInstance().getServiceClientId();
		return NXStringUtil.isNotNull(clientID) ? String.format(baseUrl, clientID, groupCode) : "";
	}
	
	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}
}
