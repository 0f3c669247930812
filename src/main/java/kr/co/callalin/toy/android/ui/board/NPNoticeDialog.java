/*
 * Shows a notice board in a web dialog whose layout, address and title handling depend on whether
 * the account is global, which is read once in onCreate. initContent binds the views for that
 * mode, getURL picks the page for that mode, and loadURL sends it with the shared toy headers.
 * Back presses first unwind progress, page history and extra windows. Only when none of these
 * remain, and on close, is a registered listener told that the "notice" screen closed.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyCloseResult;

public class NPNoticeDialog extends NPWebDialogBase {

	public static final String TAG = "NPNoticeDialog";
	
	/**
	 * Read in onCreate. initContent, getURL and the page-finished callback all branch on it, so it
	 * must be set before they run.
	 */
	private boolean isGlobal;
	private NPCloseListener closeListener;
	/**
	 * Bound only in the non-global layout, and the page-finished callback touches it only in that
	 * mode.
	 */
	private TextView titleTextView;
	
	public static NPNoticeDialog newInstance() {
		NPNoticeDialog dialog = new NPNoticeDialog();
		
		Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        dialog.setArguments(args);
        
        return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isGlobal = NPAccount.getInstance().isGlobal();
	}
	
	@Override
	public void onBackPressed() {
		// Order matters here: a visible progress dialog swallows the key, then web history is
		// walked back, then a secondary window is closed. Only the last case falls through to the
		// listener and the default dismissal.
		if (progressDialog != null && progressDialog.isShowing()) {
			// progress 상태에서는 back이 동작하지 않음.
			return;
		} else if (currentWebView.canGoBack()) {
			currentWebView.goBack();
			return;
		} else if(webViewList.size() > 1){
			closeWindow();
			return;
		}
		
		
		if (closeListener != null) {
			NXToyCloseResult nxCloseResult = new NXToyCloseResult();
			nxCloseResult.screenName = "notice";
			closeListener.onClose(nxCloseResult);
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void initContent(Dialog dialog) {
		if (isGlobal) {
			dialog.setContentView(R.layout.commonweb);
			currentWebView = (WebView)dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout)dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button)dialog.findViewById(R.id.btnClose);
			backButton = (Button)dialog.findViewById(R.id.btnBack);
		} else {
			dialog.setContentView(R.layout.notice);
			titleTextView = (TextView)dialog.findViewById(R.id.tvWebtitle);
			currentWebView = (WebView)dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout)dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button)dialog.findViewById(R.id.btnClose);
			
			// API levels 14 and 15 get a semi-opaque dark background, and every other level gets a
			// transparent one.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				currentWebView.setBackgroundColor(Color.argb(149, 29, 39, 54));
			} else {
				currentWebView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	@Override
	public String getURL() {
		String retVal = "";
		// Global mode uses the page server with the service client id. Otherwise the board API is
		// called in Korean with the service id and board 1.
		if (isGlobal) {
			retVal = NXToyRequestType.getPageServerURL() + "/notice" + "?client_id=" + NXToyCommonPreferenceController.getInstance().getServiceClientId();
		} else {
			retVal = "https://boardapi.service.example/view/noticeList.nx?language=ko&svcID=" + NPAccount.getInstance().serviceID + "&boardID=1";
		}
		
		return retVal;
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
					if (!isGlobal) {
						// The title bar shows whatever title the loaded page declares.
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
	
	@Override
	public void onClose() {
		if (closeListener != null) {
			NXToyCloseResult nxCloseResult = new NXToyCloseResult();
			nxCloseResult.screenName = "notice";
			closeListener.onClose(nxCloseResult);
		}
		
		super.onClose();
	}
	
	public void setCloseListener(NPCloseListener closeListener) {
		this.closeListener = closeListener;
	}
}
