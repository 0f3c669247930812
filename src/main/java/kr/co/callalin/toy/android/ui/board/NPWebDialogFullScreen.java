/*
 * Full-screen board dialog: newInstance stores the dialog theme and the address in the fragment
 * arguments, initContent inflates the common web layout and binds the container, WebView, back
 * button and close button, and getURL reads the address back for the base class to load.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callalin.npaccount.R;

/**
 * 전체 모드 게시판에 대한 팝업 다이얼로그 UI 입니다
 */
public class NPWebDialogFullScreen extends NPWebDialogBase {

	public static final String TAG = "NPWebDialogFullScreen";
	
	public static NPWebDialogFullScreen newInstance(String url) {
		NPWebDialogFullScreen frag = new NPWebDialogFullScreen();

		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(NPWebDialogBase.KEY_URL, url);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void initContent(Dialog dialog) {
		dialog.setContentView(R.layout.commonweb);

		webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
		currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
		backButton = (Button) dialog.findViewById(R.id.btnBack);
		closeButton = (Button) dialog.findViewById(R.id.btnClose);
	}

	
	@Override
	protected String getURL() {
		// Empty string when no address argument was stored.
		return getArguments().getString(KEY_URL, "");
	}
}
