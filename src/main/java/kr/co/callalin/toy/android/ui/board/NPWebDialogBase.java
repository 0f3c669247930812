/*
 * Shows a web page in a full-screen dialog fragment, keeping a stack of WebViews for windows that
 * page script opens and a script bridge that lets the page pick a gallery image and get it back as
 * hidden form fields. onCreate builds the loading dialog and the WebView list. onCreateDialog
 * calls the subclass's initContent, which must set currentWebView, webViewContainer and
 * closeButton, then configures that WebView and loads getURL(). Each script-opened window goes
 * through the same initWebView, is pushed onto webViewList and becomes currentWebView; back
 * presses and window-close requests pop it again. File-chooser and gallery picks are answered
 * through a callback registered with NPActivityResultManager just before each picker activity
 * starts.
 */
package kr.co.callalin.toy.android.ui.board;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.util.NXFileUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.android.web.NXWebChromeClient;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

/**
 * NPWebDialog에 대한 기본 아키텍쳐를 제공합니다
 */
public abstract class NPWebDialogBase extends NPDialogFragment {

	public static final String TAG = "NPWebDialog";
	/**
	 * Request code for gallery picks started by callGallery; the result callback uses it to tell
	 * them apart from web file-chooser picks, which use
	 * NXWebChromeClient.FILE_CHOOSER_REQUEST_CODE.
	 */
	private static final int GALLERY_REQUEST_CODE = 10002;


	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";


	/**
	 * Target of loads, back navigation and image injection; after initWebView or closeWindow it is
	 * the last entry of webViewList.
	 */
	protected WebView currentWebView;
	protected Button closeButton;
	protected Button backButton;

	/**
	 * Opening address, cached in onCreateDialog; loadURL compares each load against it.
	 */
	private String url;
	protected LinearLayout webViewContainer;
	protected NPLoadingDialog progressDialog;

	/**
	 * To affect the first load, setPostData and setExtraHeader must be called before
	 * onCreateDialog, which performs that load.
	 */
	private String postData;
	private Map<String, String> extraHeader;
	protected WebViewClient webViewClient;
	protected NXWebChromeClient webChromeClient;

	/**
	 * Window stack: index 0 is the layout's own WebView, later entries are windows opened by
	 * script.
	 */
	protected ArrayList<WebView> webViewList;

	/**
	 * Set by onReceivedError and cleared by onPageStarted; while set, onPageFinished leaves the
	 * WebView hidden.
	 */
	private boolean webViewErrorFlag;

	protected NXToyLocaleManager localeManager;

	/**
	 * Element id passed by the page to open(id), kept until uploadImage builds the script that
	 * fills that element.
	 */
	private String tagId;

	/**
	 * When false, gallery and file-chooser requests show a toast instead of launching a picker.
	 */
	protected boolean hasFilePermission = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built here, before the dialog exists, so onBackPressed and the page callbacks find it
		// non-null.
		progressDialog = new NPLoadingDialog(getActivity());
		webViewList = new ArrayList<WebView>();

		localeManager = NXToyLocaleManager.getInstance();
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must run first: initWebView and the button listeners dereference the fields the subclass
		// sets here.
		initContent(dialog);

		initWebView(currentWebView);
		// Caching the address before loadURL makes the first load match it, so a post body goes
		// out with it.
		url = getURL();
		loadURL(url);

		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if(backButton != null){
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});

		return dialog;
	}

	abstract void initContent(Dialog dialog);


	@Override
	public void onBackPressed() {
		// Back is ignored while the loading dialog shows. Otherwise in-page history comes first,
		// then popping a script-opened window, and only on the last window is the list cleared and
		// the normal back handling run.
		if (progressDialog == null || !progressDialog.isShowing()) {
			if (currentWebView.canGoBack()) {
				currentWebView.goBack();
			} else if (webViewList.size() > 1) {
				closeWindow();
			} else {
				webViewList.clear();
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onDestroy() {
		int count = 0;

		// Every WebView in the stack is stopped, blanked and destroyed, with the container emptied
		// before each so none is still attached when destroyed.
		while (count < webViewList.size()) {

			if(webViewContainer != null){
				webViewContainer.removeAllViews();
			}

			WebView webView = webViewList.get(count);


			webView.stopLoading();
			webView.loadUrl("about:blank");
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.removeAllViews();


			webView.destroy();
			count++;
		}

		// Cleared so no destroyed WebView is used again.
		webViewList.clear();

		super.onDestroy();
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public void setExtraHeader(Map<String, String> extraHeader) {
		this.extraHeader = extraHeader;
	}

	protected void loadURL(String toyUrl) {
		// The post body goes with the opening page alone, and the extra headers to its host alone.
		if (NXStringUtil.isNotNull(postData) && toyUrl.equals(url)) {
			// Any later load of exactly the opening address, such as a link back to it, posts the
			// body again.
			currentWebView.postUrl(toyUrl, postData.getBytes(Charset.forName("UTF-8")));
		} else if (extraHeader != null && TextUtils.equals(Uri.parse(toyUrl).getHost(), Uri.parse(url).getHost())) {
			currentWebView.loadUrl(toyUrl, extraHeader);
		} else {
			currentWebView.loadUrl(toyUrl);
		}
	}

	/**
	 * Subclasses override this to read the address from their arguments; this version only returns
	 * the cached field.
	 */
	protected String getURL() {
		return url;
	}

	protected void onClose() {
		this.dismiss();
	}


	/**
	 * 페이지 로딩에 사용할 새 WebViewClient 생성
	 */
	protected WebViewClient getWebViewClient() {
		// Called once per WebView by initWebView. Overrides must still return an NPWebViewClient,
		// because closeWindow casts the shared webViewClient field to it.
		return new NPWebViewClient();
	}


	protected Map<String, String> getToyHeader(){
		HashMap<String, String> toyHeaders = new HashMap<String, String>();
		// Underscores in the locale code become hyphens, so "ko_KR" is sent as "ko-KR".
		toyHeaders.put("x-toy-locale", NXToyLocaleManager.getInstance().getLocale().getLocaleCode().replace("_", "-"));
		toyHeaders.put("x-toy-client-id", NXToyCommonPreferenceController.getInstance().getServiceClientId());

		return toyHeaders;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(WebView webView) {

		// A new chrome client per WebView; the field keeps the one created last, and that is the
		// one the activity-result callback answers.
		webChromeClient = new NPChromeClient(getActivity());
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		// Together with multiple-window support, lets window.open in page script reach
		// NPChromeClient.onCreateWindow.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// The field is overwritten for each new window, so it holds the client of the newest
		// WebView.
		webViewClient = getWebViewClient();
		webView.setWebViewClient(webViewClient);
		// Page script reaches the bridge as the global object "Android", calling Android.open(id).
		webView.addJavascriptInterface(new NPWebViewJavaScriptInterface(), "Android");
		webView.setWebChromeClient(webChromeClient);

		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// Pushing and making current here is what puts both the first WebView and every
		// script-opened window on the stack.
		webViewList.add(webView);
		currentWebView = webView;
	}

	public class NPWebViewJavaScriptInterface{
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void open(String id){
			callGallery(id);
		}
	}

	/**
	 * Pops the top window, tears it down, removes it from the container, then shows the one below
	 * and refreshes the back button. With fewer than two windows it does nothing; exceptions are
	 * printed and swallowed.
	 */
	protected void closeWindow() {


		try {
			if (webViewList.size() < 2) {
				return;
			}
			// The list entry goes first while currentWebView still points at the popped WebView,
			// so the teardown below acts on it.
			webViewList.remove(webViewList.size() - 1);

			currentWebView.stopLoading();
			currentWebView.loadUrl("about:blank");
			currentWebView.clearCache(true);
			currentWebView.destroyDrawingCache();
			currentWebView.removeAllViews();

			webViewContainer.removeView(currentWebView);

			currentWebView.destroy();

			// The new top of the list becomes current and is put back into the container, which
			// onCreateWindow emptied when the popped window opened.
			currentWebView = webViewList.get(webViewList.size() - 1);

			webViewContainer.addView(currentWebView);

			((NPWebViewClient)webViewClient).checkCanGoBack(currentWebView ,"");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//갤러리 콜백
	private void registerFileInputResult(int requestCode){

		NPActivityResultManager resultManager = NPActivityResultManager.getInstance();

		// Registered again before each picker launch. From API 21 up, chooser results go to the
		// Uri[] callback and gallery results only when OK with data; below that, the single-Uri
		// upload message is answered.
		resultManager.registerActivityResultCallback(requestCode, new NPActivityResultManager.ActivityResultCallback() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					if(requestCode == NXWebChromeClient.FILE_CHOOSER_REQUEST_CODE && webChromeClient.getFilePathCallback() != null){

						// A null array, left when cancelled or when the result carries no data
						// string, cancels the page's choice; the callback is then cleared so the
						// next chooser can set a new one.
						Uri[] results = null;
						if(resultCode == android.app.Activity.RESULT_OK){
							String dataString = data.getDataString();
							if (dataString != null) {
								results = new Uri[]{Uri.parse(dataString)};
							}
						}

						if(webChromeClient.getFilePathCallback() != null){
							webChromeClient.getFilePathCallback().onReceiveValue(results);
							webChromeClient.setFilePathCallback(null);
						}
					}else if(requestCode == GALLERY_REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK
							&& data != null && data.getData() != null){
						uploadImage(data.getData());
					}
				}else{
					// Below API 21 every non-OK result answers the pending upload message with
					// null; an OK result with an unrelated request code does the same.
					if(resultCode == android.app.Activity.RESULT_OK){
						if(requestCode==NXWebChromeClient.FILE_CHOOSER_REQUEST_CODE){
							if(webChromeClient.getUploadMessage() != null){
								Uri result = null;
								if (data != null && resultCode == android.app.Activity.RESULT_OK) {
									result = data.getData();
								}
								webChromeClient.getUploadMessage().onReceiveValue(result);
								webChromeClient.setUploadMessage(null);
							}
						}else if(requestCode == GALLERY_REQUEST_CODE){
							Uri file = null;
							if (data != null && android.app.Activity.RESULT_OK == resultCode)
								file = data.getData();

							if(file != null){
								uploadImage(file);
							}

						}else{
							if(webChromeClient.getUploadMessage() != null){
								webChromeClient.getUploadMessage().onReceiveValue(null);
								webChromeClient.setUploadMessage(null);
							}
						}
					}else if(webChromeClient.getUploadMessage() != null){
						webChromeClient.getUploadMessage().onReceiveValue(null);
						webChromeClient.setUploadMessage(null);
					}
				}
			}
		});



	}

	private void showPermissionDenyMsgToast(){
		// Builds "[storage group] message" from the two localized strings.
		String denyMessage = String.format("[%s] %s",
				localeManager.getString(R.string.npres_runtime_permission_group_storage),
				localeManager.getString(R.string.npres_runtime_permission_message_after));
		Toast.makeText(getActivity(), denyMessage, Toast.LENGTH_SHORT).show();
	}

	private void callGallery(String id){

		if(hasFilePermission){
			// tagId is stored and the result callback registered before the picker starts, so the
			// result finds both in place.
			tagId = id;
			Intent openGalleryIntent = new Intent();
			openGalleryIntent.setAction(Intent.ACTION_PICK);
			openGalleryIntent.setType("image/*");
			registerFileInputResult(GALLERY_REQUEST_CODE);
			getActivity().startActivityForResult(Intent.createChooser(openGalleryIntent, "Select Image"), GALLERY_REQUEST_CODE);
		}else{
			showPermissionDenyMsgToast();
		}
	}

	private void uploadImage(Uri file){

		// The URI is turned into a file on the calling thread; only reading its contents runs in
		// the background.
		final File imageFile = NXFileUtil.uriToFile(getActivity(), file);

		new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String base64 = NXFileUtil.fileToString(imageFile);


				return "javascript:$(document.getElementById(\""+toJsStringContent(tagId)+"\")).html(\"<input id='image' name='image_base64' type='text' style='display:none !important;' value='"+toJsStringContent(toHtmlAttributeValue(base64))+"' /> <input id='image-name' name='image_name' type='text' style='display:none !important;' value='"+toJsStringContent(toHtmlAttributeValue(imageFile.getName()))+"' />\");addImage($('#image-name'));";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread, where WebView calls must be made.
				currentWebView.loadUrl(result);
			}
		}.execute();
	}

	/**
	 * String.valueOf turns null into "null"; the five markup characters become entities, so "<a>"
	 * gives "&lt;a&gt;".
	 */
	private static String toHtmlAttributeValue(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String toJsStringContent(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '.' || c == '_' || c == '-' || c == '+' || c == '/' || c == '=') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}


	public class NPWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Each load hides both buttons and shows the loading dialog, unless the activity is
			// finishing.
			webViewErrorFlag = false;
			closeButton.setVisibility(View.GONE);
			if(backButton != null){
				backButton.setVisibility(View.GONE);
			}

			if (!getActivity().isFinishing()) {
				progressDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Buttons come back only if the loading dialog was showing, that is after a matching
			// onPageStarted.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();

				closeButton.setVisibility(View.VISIBLE);

				checkCanGoBack(view, url);
			}

			if(!webViewErrorFlag){
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// http and https links go through loadURL so its post-body and header rules apply;
			// other schemes go to an external activity. Returning true stops the WebView from
			// loading the link itself.
			if (url.startsWith("http")) {
				loadURL(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} catch (Exception e) {
					NXLog.debug("" + e.getMessage());
				}
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// The WebView is hidden and stays hidden through onPageFinished. Connect, host-lookup
			// and unknown errors get a short toast; any other code gets an alert titled with the
			// description whose button dismisses the whole dialog.
			Log.e("WebViewERROR", "errorCode " + errorCode + " description " + description + " url " + failingUrl);
			webViewErrorFlag = true;
			view.setVisibility(View.GONE);

			String networkErrorText = getWebViewClientErrorText(errorCode);
			if (NXStringUtil.isNotNull(networkErrorText)) {
				Toast.makeText(getActivity(), networkErrorText, Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(getActivity()).setTitle(description)
						.setPositiveButton(localeManager.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dismiss();
							}
						}).create().show();
			}
		}

		/**
		 * Back shows whenever windows are stacked; with a single window it follows that WebView's
		 * history. Nothing happens on layouts without a back button.
		 */
		public void checkCanGoBack(WebView view , String url){
			if(backButton != null){
				if (webViewList.size() > 1) {
					backButton.setVisibility(View.VISIBLE);
				} else {
					if(view.canGoBack()){
						backButton.setVisibility(View.VISIBLE);
					}else{
						backButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Empty string for any code other than the three network ones.
	 */
	private String getWebViewClientErrorText(int errorCode) {
		String errorText = "";
		switch (errorCode) {
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
			case WebViewClient.ERROR_UNKNOWN:
				errorText = localeManager.getString(R.string.npres_check_network);
				break;
		}
		return errorText;
	}

	public class NPChromeClient extends NXWebChromeClient {

		public NPChromeClient(Activity activity) {
			super(activity);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			boolean result = false;
			try {
				webViewContainer.removeAllViews();
				webViewContainer.setVisibility(View.VISIBLE);

				WebView newWebView = new WebView(NPWebDialogBase.this.getActivity());
				initWebView(newWebView);

				newWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				webViewContainer.addView(newWebView);

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public void onCloseWindow(WebView window) {
			NXLog.debug("============onCloseWindow================");
			closeWindow();
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

			boolean returnValue = false;

			// The result callback is registered before the chooser opens; without permission the
			// method returns false after the toast.
			if(hasFilePermission){
				registerFileInputResult(NXWebChromeClient.FILE_CHOOSER_REQUEST_CODE);
				returnValue = super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
			}else{
				showPermissionDenyMsgToast();
			}
			return returnValue;
		}

		@Override
		protected void showFileSelector() {
			if(hasFilePermission){
				registerFileInputResult(NXWebChromeClient.FILE_CHOOSER_REQUEST_CODE);
				super.showFileSelector();
			}else{
				showPermissionDenyMsgToast();
			}
		}

	}
}
