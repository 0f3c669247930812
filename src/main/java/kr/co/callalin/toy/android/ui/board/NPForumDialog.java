/*
 * Opens a forum page in a full-screen web dialog: a single forum when an id is given, or the forum
 * index when it is not. The id travels through the arguments and is read in onCreate, with -1
 * meaning none. initContent then derives forumURLPrefix, the root address that checkCanGoBack
 * treats as home. getURL builds an /auth address whose redirect_uri points at the same root. Pages
 * load with the shared toy headers.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.npaccount.R;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import com.callalin.core.session.model.NXToySession;

public class NPForumDialog extends NPWebDialogFullScreen {

  private static final String KEY_FORUM_ID = "forumId";

  public static final String TAG = "NPForumDialog";

  private int forumId;
  private String forumURLPrefix;

  public static NPForumDialog newInstance(int forumId) {
    NPForumDialog frag = new NPForumDialog();
    Bundle args = new Bundle();
    args.putInt("android:theme", R.style.ToyDialogTheme);
    args.putInt(KEY_FORUM_ID, forumId);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // -1 is the marker for "no forum id", so passing -1 to newInstance behaves the same as giving
    // no id.
    forumId = getArguments().getInt(KEY_FORUM_ID, -1);
  }

  @Override
  public void initContent(Dialog dialog) {
    super.initContent(dialog);

    if (forumId != -1) {
      // For id 12 the prefix is page server + "/forum/12". checkCanGoBack compares whole URLs
      // against it, so a URL with a query string or trailing slash is not treated as the root.
      forumURLPrefix = NXToyRequestType.getPageServerURL() + "/forum/" + forumId;
    } else {
      forumURLPrefix = NXToyRequestType.getPageServerURL() + "/forum";
    }
  }

  @Override
  protected String getURL() {
    NXToySession session = NXToySessionManager.getInstance().getSession();

    StringBuilder sbURL = new StringBuilder();
    sbURL.append(NXToyRequestType.getPageServerURL());
    sbURL.append("/auth?");
    sbURL.append("client_id=").append(NXToyCommonPreferenceController.getInstance().getServiceClientId());
    sbURL.append("&npsn=").append(session.getNpsn());
    sbURL.append("&np_token=").append(session.getNptoken());
    sbURL.append("&redirect_uri=/forum");

    // For id 12 the URL ends with "&redirect_uri=/forum/12"; with no id it ends at "/forum". The
    // session is fetched anew on every call.
    if (forumId != -1) {
      sbURL.append("/").append(forumId);
    }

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
        // On the root page, history is cleared and the back button hidden. Elsewhere back appears
        // only if the web view can go back; otherwise its visibility stays as it was.
        if (url.equals(forumURLPrefix)) {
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

  @Override
  public void loadURL(String url) {
    currentWebView.loadUrl(url, getToyHeader());
  }
}
