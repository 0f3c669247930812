/*
 * Opens a full-screen web view on the page server through its /auth endpoint, redirecting to /cc,
 * and injects JavaScript objects the page can call for device, locale and e-mail data. onCreate
 * caches the account, session, locale and country. getURL and the three JSON builders read those
 * cached fields, so they depend on onCreate having run. After each page finishes loading, the
 * client injects npaInfo and, on 4.x releases, toyClientJS. On the report-writing page it also
 * asks for permission to read external storage and records the outcome in hasFilePermission.
 */
package kr.co.callalin.toy.android.ui.board;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import com.callalin.core.session.model.NXToySession;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCSDialog extends NPWebDialogFullScreen {

	public static final String TAG = "NPCSDialog";
  private static final String KEY_META_DATA = "metaData";

	private NPAccount account;
	/**
	 * Read once in onCreate and then used by getURL for npsn and token and by getEmailAddress for
	 * the account id.
	 */
	private NXToySession session;
	private String locale;
	private String country;

	public NPCSDialog() {
	}

	public static NPCSDialog newInstance(String metaData) {
		NPCSDialog frag = new NPCSDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
    args.putString(KEY_META_DATA, metaData);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = NPAccount.getInstance();
		session = NXToySessionManager.getInstance().getSession();

		locale = account.getLocale().getLocaleCode();
		country = account.getCountry().getCountryCode();
	}

	@Override
	public void initContent(Dialog dialog) {
		super.initContent(dialog);
	}

	@Override
	public String getURL() {
		StringBuilder sbURL = new StringBuilder();
		sbURL.append(NXToyRequestType.getPageServerURL());
		sbURL.append("/auth?");
		// Builds page server + "/auth?client_id=…&npsn=…&np_token=…&redirect_uri=/cc" from the
		// stored client id and the cached session.
		sbURL.append("client_id=" + NXToyCommonPreferenceController.getInstance().getServiceClientId());
		sbURL.append("&npsn=" + session.getNpsn());
		sbURL.append("&np_token=" + session.getNptoken());
		sbURL.append("&redirect_uri=/cc");
		return sbURL.toString();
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

				// Each getter returns a JSON object's text, which is pasted in unquoted, so the
				// page receives object literals. For example, getAcceptLanguage returns
				// {"language":…,"country":…}.
				String accountStr = "javascript:npaInfo = { getInfoData: function() { return "
						+ getMetaInfo() + "; },getAcceptLanguage: function() { return "
						+ getLanguage() + "; },getEmailAddr: function() {return "
						+ getEmailAddress() + "; } }";

				String toyClientStr = "javascript:toyClientJS = { popImage: function(popupId) { return window.Android.open(popupId); } }";

				// The injection runs after every finished page, because a newly loaded page starts
				// without npaInfo.
				view.loadUrl(accountStr);

				// toyClientJS forwards popImage calls to window.Android.open. It is injected only
				// when the release string starts with "4.".
				if (Build.VERSION.RELEASE.startsWith("4.")) {
					view.loadUrl(toyClientStr);
				}

				NXLog.debug("url : " + url);
				// Any URL containing "cc/report/write?" triggers the permission request, and it
				// does so again on each finished load of such a page.
				if (url.contains("cc/report/write?")) {
					requestExternalStoragePermission();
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

			@Override
			public void checkCanGoBack(WebView view, String url) {
				// On the /cc root, history is cleared and the back button hidden, so back
				// navigation cannot leave the root. Elsewhere the button is shown only if the web
				// view has history; otherwise its visibility stays as it was.
				if (url.equals(NXToyRequestType.getPageServerURL() + "/cc")) {
					view.clearHistory();
					if (backButton != null) {
						backButton.setVisibility(View.GONE);
					}
				} else if (view.canGoBack() == true) {
					if (backButton != null) {
						backButton.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	}

  private String getMetaInfo() {
    JSONObject jsonData = new JSONObject();
    // A missing metaData argument becomes an empty string, which takes the else branch and sends
    // an empty gameMetaInfo object.
    String metaInfo = getArguments().getString(KEY_META_DATA, "");

	  try {
		  jsonData.put("language", locale);
		  jsonData.put("country", country);
		  jsonData.put("os", "Android " + Build.VERSION.RELEASE);
		  jsonData.put("device", Build.MODEL);
		  jsonData.put("sdk", "1.3.37");

      if (NXStringUtil.isNotNull(metaInfo)) {
        // Invalid metaData JSON throws JSONException here. The catch keeps the fields already put,
        // so gameMetaInfo is then missing from the result.
        JSONObject gameMetaInfo = new JSONObject(metaInfo);
        jsonData.put("gameMetaInfo", gameMetaInfo);
      } else {
        jsonData.put("gameMetaInfo", new JSONObject());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonData.toString();
  }

  private String getEmailAddress() {
    JSONObject jsonData = new JSONObject();

    try {
      // 4: email login
      if (account.getLoginType() == 4) {
        // Only email logins expose the session account id; every other login type sends an empty
        // emailAddr.
        jsonData.put("emailAddr", session.getAccountId());
      } else {
        jsonData.put("emailAddr", "");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return jsonData.toString();
  }

  private String getLanguage() {
    JSONObject jsonData = new JSONObject();

    try {
      jsonData.put("language", locale);
      jsonData.put("country", country);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonData.toString();
  }

  private void requestExternalStoragePermission() {
    Activity activity = getActivity();
    NXRuntimePermissionManager permissionManager = NXRuntimePermissionManager.getInstance();
    final String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
    final int requestCode = 100002;

    if (permissionManager.isPermissionFromManifest(activity, permission)) {
      // The listener sets hasFilePermission later, once the result arrives. Right after this call
      // returns, the field may still hold its earlier value.
      account.requestPermissions(activity, new String[]{permission}, requestCode, null, new NPRuntimePermissionListener() {
        @Override
        public void onResult(int requestCode, String[] permissions, int[] grantResults) {
          if (NXRuntimePermissionManager.isGrantsAllPermission(grantResults)) {
            NXLog.debug("Has External Storage");
            hasFilePermission = true;
          } else {
            hasFilePermission = false;
          }
        }
      });
    } else {
      // Manifest에 권한 설정 여부 확인시에는 권한 팝업이 동작하지 않기 때문에 바로 false로 설정
      hasFilePermission = false;
    }
  }

  @Override
  public void loadURL(String url) {
    // Loads with the headers from getToyHeader instead of a plain loadUrl.
    currentWebView.loadUrl(url, getToyHeader());
  }
}
