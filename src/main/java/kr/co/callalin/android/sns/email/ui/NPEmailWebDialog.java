/*
 * Shows a full-screen dialog that loads one URL in a WebView with JavaScript enabled and sends a
 * locale header with each load. onCreateDialog shows a loading dialog and starts the first load.
 * After that, the inner WebViewClient drives the UI: it hides the buttons and shows the loader
 * when a page starts, and dismisses the loader and reveals the buttons when the page finishes. The
 * shared webViewErrorFlag is set on an error and cleared at each page start, and it decides
 * whether the WebView becomes visible when a load finishes. Back steps through the WebView history
 * before it closes the dialog.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

public class NPEmailWebDialog extends NPDialogFragment {

	public static final String KEY_URL = "url";
	public static final String TAG = "NPEmailWebDialog";
	
	private WebView webView;
	private WebViewClient webViewClient;
	
	private Button closeButton;
	private Button backButton;
	
	private NPLoadingDialog progressDialog;
	/**
	 * Set by onReceivedError and cleared by onPageStarted; onPageFinished shows the WebView only
	 * while it is false.
	 */
	private boolean webViewErrorFlag;
	private NPLocalizedStringWrapper stringWrapper;
    
    public static NPEmailWebDialog newInstance(String url) {
		
		NPEmailWebDialog webDialog = new NPEmailWebDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", R.style.ToyDialogTheme);
        bundle.putString(KEY_URL, url);
        webDialog.setArguments(bundle);
        
        return webDialog;
        
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		this.progressDialog = new NPLoadingDialog(activity);
		this.stringWrapper = new NPLocalizedStringWrapper(activity);
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.commonweb);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        String url = getArguments().getString(KEY_URL);
        
        this.webView = (WebView)dialog.findViewById(R.id.npcommon_webview);
        this.backButton = (Button)dialog.findViewById(R.id.btnBack);
        this.closeButton = (Button)dialog.findViewById(R.id.btnClose);
        
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.setWebViewClient(new NXPWebViewClient());
		
		WebSettings webSetting = this.webView.getSettings();
		// A wide viewport with overview mode lays the page out at its own width and zooms out so
		// it fits the screen.
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);

		this.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		this.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Close dismisses at once, while back may only step back one page in the history.
				dismiss();
			}
		});
        
		// Shown before the first load; onPageFinished dismisses it and then reveals the close
		// button.
		this.progressDialog.show();
		
		this.webView.loadUrl(url, getToyExtraHeader());
		
        return dialog;
        
	}
	
	
	@Override
	public void onBackPressed() {
		
		// While a page is loading the back key does nothing. Afterwards it goes back in the
		// WebView history if it can, and closes the dialog only on the first page.
		if (this.progressDialog == null || !this.progressDialog.isShowing()) {
			
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Only connect, host-lookup and unknown errors map to the network message. Every other code
	 * returns an empty string, which makes onReceivedError show an alert titled with the error
	 * description instead.
	 */
	protected String getWebViewClientErrorText(int errorCode) {
		
		String errorText = "";
		
		switch (errorCode) {
		case WebViewClient.ERROR_AUTHENTICATION:
			break;
		case WebViewClient.ERROR_BAD_URL:
			break;
		case WebViewClient.ERROR_CONNECT:
			errorText = this.stringWrapper.getString(R.string.npres_check_network);
			break;
		case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
			break;
		case WebViewClient.ERROR_FILE:
			break;
		case WebViewClient.ERROR_FILE_NOT_FOUND:
			break;
		case WebViewClient.ERROR_HOST_LOOKUP:
			errorText = this.stringWrapper.getString(R.string.npres_check_network);
			break;
		case WebViewClient.ERROR_IO:
			break;
		case WebViewClient.ERROR_PROXY_AUTHENTICATION:
			break;
		case WebViewClient.ERROR_REDIRECT_LOOP:
			break;
		case WebViewClient.ERROR_TIMEOUT:
			break;
		case WebViewClient.ERROR_TOO_MANY_REQUESTS:
			break;
		case WebViewClient.ERROR_UNKNOWN:
			errorText = this.stringWrapper.getString(R.string.npres_check_network);
			break;
		case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
			break;
		case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
			break;
		default:
			break;
		}

		return errorText;
		
	}

	/* 현재 지역 정보를 확인함 */
	private Map<String, String> getToyExtraHeader() {
			
		// Underscores in the locale code become hyphens, so a code such as ja_JP is sent as ja-JP.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		NXLocale.LOCALE locale =  NXToyLocaleManager.getInstance().getLocale();
		extraHeaders.put("x-toy-locale", locale.getLocaleCode().replace("_", "-"));
		return extraHeaders;
		
	}

	public class NXPWebViewClient extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// Each new load clears the error flag and hides both buttons until the load finishes.
			webViewErrorFlag = false;
			closeButton.setVisibility(View.GONE);
			
			if (backButton != null) {
				backButton.setVisibility(View.GONE);
			}
			
			// The loading dialog is not shown once the dialog has left its activity or the activity
			// is finishing, since showing a dialog then would fail.
			if (getActivity() != null && !getActivity().isFinishing()) {
				progressDialog.show();		
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			// The buttons are revealed only when this finish is what closes the loading dialog.
			// checkCanGoBack then shows back only if there is history.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				closeButton.setVisibility(View.VISIBLE);
				checkCanGoBack(view, url);
			}
			
			// After an error the WebView stays hidden until a later load starts without one.
			if (webViewErrorFlag == false) {
				view.setVisibility(View.VISIBLE);
			}
	
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Each navigation is loaded by hand so the locale header goes with every page, not only
			// the first; true keeps the WebView from loading it again without the header.
			webView.loadUrl(url, getToyExtraHeader());
			
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			super.onReceivedError(view, errorCode, description, failingUrl);
			  Log.e("WebViewERROR", "errorCode " + errorCode + " description " + description + " url " + failingUrl);			
			webViewErrorFlag = true;
			
			// The WebView is hidden, and the flag keeps onPageFinished from showing it again for
			// this load.
			view.setVisibility(View.GONE);
			String errorText = getWebViewClientErrorText(errorCode);
			
			// A mapped message appears as a short toast; otherwise an alert appears whose confirm
			// button dismisses the whole web dialog.
			if (NXStringUtil.isNotNull(errorText)) {
				Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(getActivity()).setTitle(description).setPositiveButton(
		                  stringWrapper.getString(R.string.confirm), new DialogInterface.OnClickListener() {
		                     @Override
		                     public void onClick(DialogInterface dialog, int which) {
		                    	 dismiss();
		                     }
		           }).create().show();	
			}
	
		}
		
		/**
		 * Only ever shows the back button; onPageStarted is where it gets hidden again.
		 */
		public void checkCanGoBack(WebView view, String url) {
			if (view.canGoBack() && backButton != null) {
				backButton.setVisibility(View.VISIBLE);
			}
		}
		
	}

}
