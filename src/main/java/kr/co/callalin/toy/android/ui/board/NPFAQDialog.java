/*
 * Shows an FAQ or notice web page, choosing between two layouts and two URLs by whether the
 * account is global. onCreate reads isGlobal once. initContent binds the chosen layout's views
 * into the base-class fields, and getURL picks the matching address. The web client copies the
 * page title into the header only in the non-global layout, the only one that has titleTextView.
 * loadURL sends the shared toy headers.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import kr.co.callalin.toy.api.request.NXToyRequestType;

public class NPFAQDialog extends NPWebDialogBase {
	public static final String TAG = "NPFAQDialog";

	private TextView titleTextView;
	/**
	 * Set in onCreate and read by initContent, getURL and onPageFinished. All three rely on the
	 * same value, so the layout, URL and title handling stay consistent with each other.
	 */
	private boolean isGlobal;

	public NPFAQDialog() {
	}

	public static NPFAQDialog newInstance() {
		NPFAQDialog frag = new NPFAQDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isGlobal = NPAccount.getInstance().isGlobal();
	}

	@Override
	public void initContent(Dialog dialog) {
		if (isGlobal) {
			dialog.setContentView(R.layout.commonweb);

			currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button) dialog.findViewById(R.id.btnClose);
			// Only the global layout looks up a back button; the notice branch does not assign
			// backButton here.
			backButton = (Button) dialog.findViewById(R.id.btnBack);
		} else {
			dialog.setContentView(R.layout.notice);

			titleTextView = (TextView) dialog.findViewById(R.id.tvWebtitle);

			currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button) dialog.findViewById(R.id.btnClose);

			// ICS(API 14, 15)에서는 반투명 배경색을 지정, 그 외에는 투명 배경
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// An alpha of 149 out of 255 makes this color partly see-through over whatever
				// lies behind the web view.
				currentWebView.setBackgroundColor(Color.argb(149, 29, 39, 54));
			} else {
				currentWebView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	@Override
	protected String getURL() {
		String urlString = "";

		if (isGlobal) {
			// Global accounts get page server + "/faq?client_id=" + the stored client id. Other
			// accounts get a fixed notice-list address with language=ko, the account's serviceID
			// and boardID=2.
			urlString = NXToyRequestType.getPageServerURL() + "/faq?client_id=" + NXToyCommonPreferenceController.getInstance().getServiceClientId();
		} else {
			urlString = "https://npacapi.example/view/noticeList.nx?language=ko&svcID=" + NPAccount.getInstance().serviceID + "&boardID=2";
		}

		return urlString;
	}

	@Override
	public WebViewClient getWebViewClient() {
		return new NPWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (view != null) {
					// titleTextView exists only in the non-global layout.
					if (isGlobal == false) {
						titleTextView.setText(view.getTitle());
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
	}

	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}

}
