/*
 * Web dialog with a title bar: newInstance stores the theme, title and address in the fragment
 * arguments, and initContent inflates the web layout, binds the container, WebView and close
 * button and shows the title. No back button is bound, so backButton stays null and the base class
 * skips its listener and visibility updates.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

public class NPWebDialogTitleBar extends NPWebDialogBase {

	public static final String TAG = "NPWebDialogTitleBar";
	
	
	public static NPWebDialogTitleBar newInstance(String title, String url) {
		NPWebDialogTitleBar frag = new NPWebDialogTitleBar();

		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(NPWebDialogBase.KEY_TITLE, title);
		args.putString(NPWebDialogBase.KEY_URL, url);
		frag.setArguments(args);

		return frag;
	}
	
	
	@Override
	public void initContent(Dialog dialog) {
		dialog.setContentView(R.layout.web);

		TextView titleTextView = (TextView) dialog.findViewById(R.id.tvWebtitle);
		webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
		currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
		closeButton = (Button) dialog.findViewById(R.id.btnClose);

		// Empty title when none was stored.
		String title = getArguments().getString(KEY_TITLE, "");
		titleTextView.setText(title);
	}
	
	
	@Override
	protected String getURL() {
		// Empty string when no address argument was stored.
		return getArguments().getString(KEY_URL, "");
	}

}
