/*
 * Hosts a full-screen web shop and bridges its special webshop links back into the app. getURL
 * builds the shop address from the shop id in the arguments. As a side effect it also sets the
 * request headers and web view settings the page needs, so it must run after the web view exists.
 * The web view client intercepts links with the webshop prefix and either opens an external
 * scheme, hands a meta value to the result listener, or reports a missing part and closes.
 * onDestroy tears down every web view in the list.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NPAccount;
import com.callalin.core.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyWebShopResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPShopDialog extends NPWebDialogFullScreen {
	public static final String TAG = "NPShopDialog";
	public static final String KEY_SHOP_ID = "shopid";
	
	private static final String NP_COMMON_PREFIX = "webshop://shop.service.example?";
	private static final String NP_QUERY_PARAMETER_LINKTYPE = "linktype";
	private static final String NP_LINKTYPE_META = "META";
	private static final String NP_LINKTYPE_URL_SCHEME = "URL_SCHEME";
	private static final String NP_QUERY_PARAMETER_LINK = "link";
	
	private NPAccount account;
	private TextView tvTitle;
	
	private NPListener resultListener;
	
	public static NPShopDialog newInstance(int shopId) {
		NPShopDialog dialog = new NPShopDialog();
		
		Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putInt(KEY_SHOP_ID, shopId);
        dialog.setArguments(args);
        
        return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		account = NPAccount.getInstance();
	}
	
	@Override
	public String getURL() {
		
		currentWebView.getSettings().setUseWideViewPort(false);
		// A missing shop id falls back to 0. For example, shop 7 yields baseURL +
		// "?shopId=7&market=GOOGLE".
		int shopid = getArguments().getInt(KEY_SHOP_ID, 0);
		String locale = account.getLocale().getLocaleCode();
		String baseURL = NXToyRequestType.getWebShopPageServerURL();
		
		// Country, locale, session npsn and service id travel as extra headers, not in the query
		// string.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("country", account.getCountry().getCountryCode());
		headers.put("locale", locale);
		headers.put("npsn", String.valueOf(NXToySessionManager.getInstance().getSession().getNpsn()));
		headers.put("svcId", account.serviceID);
		setExtraHeader(headers);
		
		return baseURL + "?shopId=" + shopid + "&market=GOOGLE";
	}
	
	private void showAlert(String msg){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle("Notice");
    	builder.setMessage(msg);
		builder.show();
	}
	
	@Override
	public void onDestroy() {
		
		// Each web view is stopped, blanked, has its cache cleared and is destroyed before the
		// list is emptied, so no page keeps loading after the dialog is gone.
		for (int i = 0; i <webViewList.size(); i++) {
			
			if(webViewContainer != null)
				webViewContainer.removeAllViews();
		
			WebView webView = webViewList.get(i);
			webView.stopLoading();
			webView.loadUrl("about:blank");
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.removeAllViews();
			webView.destroy();
			
		}
		
		webViewList.clear();
		
		if(resultListener != null)
			resultListener = null;
		
		super.onDestroy();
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
					// In non-global mode the title view is looked up on each finished page and
					// filled with that page's title.
					if (!account.isGlobal()) {
						tvTitle = (TextView)getDialog().findViewById(R.id.title);
						tvTitle.setText(view.getTitle());
					}
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only links with the webshop prefix are handled here. Any other link, and a
				// prefixed link with an unknown linktype and a non-empty link, goes to the base
				// client.
				if (url.startsWith(NP_COMMON_PREFIX)) {
					
					String linkType = Uri.parse(url).getQueryParameter(NP_QUERY_PARAMETER_LINKTYPE);
					if (linkType == null || linkType.isEmpty()) {
						showAlert("Linktype is empty.");
						
						dismiss();
						return true;
					}
					
					String link = Uri.parse(url).getQueryParameter(NP_QUERY_PARAMETER_LINK);
					// A missing link raises an alert only for the two known types, but the dialog
					// is dismissed for any type.
					if (link == null || link.isEmpty()) {
						
						if(linkType.equals(NP_LINKTYPE_URL_SCHEME)){
							showAlert("Scheme is empty.");
						}
						else if(linkType.equals(NP_LINKTYPE_META))
						{
							showAlert("Meta is empty.");
						}
						
						dismiss();
						
						return true;
					}
					
					
					// URL_SCHEME opens the link with ACTION_VIEW and closes the dialog whether or
					// not an activity could be started. A failure only adds an alert before
					// closing.
					if(linkType.equals(NP_LINKTYPE_URL_SCHEME)){
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							
							dismiss();
							return true;
						} catch (Exception e) {
							showAlert("Scheme that can not be called.");
							
							dismiss();
							
							return true;
						}
						
					}
					else if (linkType.equals(NP_LINKTYPE_META)) {
						
						if(resultListener != null){
							NXToyWebShopResult nxWebshopResult = new NXToyWebShopResult();
							nxWebshopResult.result.meta = link;
							nxWebshopResult.requestTag = NXToyRequestType.WebShop.getCode();
							resultListener.onResult(nxWebshopResult);
						}
						else
						{
							showAlert("The listener is not registered.");
						}
						
						return true;
					}
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
		
	}
	
	public void setResultListener(NPListener resultListener) {
		this.resultListener = resultListener;
	}
}
