/*
 * Shows a list of banners one at a time in a full-screen dialog, each rendered as an HTML page in
 * a WebView. The index currentBannerIdx is the shared state: the close button and back key both
 * advance it, and once it passes the last banner the banner manager dismisses the dialog. Tapping
 * the image makes the page's script navigate to a custom npbanner URL, which the inner
 * WebViewClient catches and hands to the manager, as the go button does directly.
 * setBannerInfoList must be called before the dialog is created, because onCreateDialog loads the
 * first banner right away.
 */
package kr.co.callalin.toy.android.ui.banner;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.util.NXDateUtil;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.result.model.NXToyBanner;

public class NPFullBannerDialog extends NPDialogFragment {
    public static final String TAG = "NPFullBannerDialog";

    /**
     * A banner whose landType equals this value never gets the go button, even when it has button
     * text.
     */
    private static final int WORK_ON_BTN_TYPE_NONE = 2;

    private int currentBannerIdx;
    private WebView webView;
    private ImageView closeImageView;
    private LinearLayout toggleStatusLinearLayout;
    private LinearLayout toggleLinearLayout;
    private LinearLayout goLinearLayout;
    private TextView buttonTextView;
    private List<NXToyBanner> bannerList;
    private NXBannerManager bannerManager;

    private String formattedHtml = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0\"></head><body style='margin:0;padding:0; background-color:darkgray;'><script>function c(){document.location.href='npbanner://clickimg';}</script><style type='text/css'>img { width: 100%% ; height: auto; }</style><img onclick='c()' src=\"%s\"/></body></html>";
    private NPLoadingDialog progressDialog;

    public static NPFullBannerDialog newInstance() {
        NPFullBannerDialog dialogFragment = new NPFullBannerDialog();

        Bundle args = new Bundle();
        // The theme resource is passed through the fragment arguments under this key instead of
        // being set on the dialog directly.
        args.putInt("android:theme", R.style.ToyDialogTheme);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used, so the manager instance does not hold on to this
        // activity.
        bannerManager = NXBannerManager.getInstance(getActivity().getApplicationContext());
        progressDialog = new NPLoadingDialog(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.banner);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        final Activity activity = getActivity();
        // Every new dialog starts again from the first banner.
        currentBannerIdx = 0;

        webView = (WebView) dialog.findViewById(R.id.npbanner_webview);
        closeImageView = (ImageView) dialog.findViewById(R.id.npbanner_close_iv);
        toggleStatusLinearLayout = (LinearLayout) dialog.findViewById(R.id.npbanner_toggle_status_ll);
        toggleLinearLayout = (LinearLayout) dialog.findViewById(R.id.npbanner_toggle_ll);
        goLinearLayout = (LinearLayout) dialog.findViewById(R.id.npbanner_go_ll);
        buttonTextView = (TextView) dialog.findViewById(R.id.npbanner_go_text_tv);

        webView.setWebViewClient(new NPBannerWebViewClient());
        webView.setVerticalScrollbarOverlay(true);
        webView.setBackgroundColor(Color.DKGRAY);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Caps the button label at half the screen width, e.g. 1080 px wide gives a 540 px limit.
        buttonTextView.setMaxWidth((int)((double)activity.getResources().getDisplayMetrics().widthPixels * 0.5f));

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances first, then decides: with 3 banners, closing at index 2 makes it 3,
                // which is not below size 3, so the dialog is dismissed.
                currentBannerIdx++;

                if (currentBannerIdx < bannerList.size()) {
                    loadBanner();
                } else {
                    bannerManager.dismissBannerDialog(getDialog());
                }
            }
        });

        toggleLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentBannerIdx < bannerList.size()) {
                    // GONE means the toggle is currently off, so this tap turns it on.
                    if (toggleStatusLinearLayout.getVisibility() == View.GONE) {
                        toggleOn();
                        Toast.makeText(activity, NXToyLocaleManager.getInstance().getString(R.string.dont_show_today), Toast.LENGTH_SHORT).show();
                        // Stores today's date, formatted as yyyyMMdd, against the banner's serial
                        // number; turning the toggle off stores an empty string instead.
                        bannerManager.setNotShowDateForBanner(bannerList.get(currentBannerIdx).sn, NXDateUtil.getCurrentTimeFormat("yyyyMMdd"));
                    } else {
                        toggleOff();
                        bannerManager.setNotShowDateForBanner(bannerList.get(currentBannerIdx).sn, "");
                    }
                }
            }
        });

        goLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the button request code so the manager can tell this click from an image
                // tap.
                bannerManager.clickBanner(activity, NPFullBannerDialog.this, bannerList.get(currentBannerIdx), NXBannerManager.REQ_BANNER_CLICK_BTN);
            }
        });

        loadBanner();

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the loading dialog is showing; otherwise they behave like
        // the close button.
        if(progressDialog == null || !progressDialog.isShowing()){
            currentBannerIdx++;

            if(currentBannerIdx < bannerList.size()) {
                loadBanner();
            } else {
                bannerManager.dismissBannerDialog(getDialog());
            }
        }

    }

    public void setBannerInfoList(List<NXToyBanner> bannerInfoList) {
        this.bannerList = bannerInfoList;
    }

    //webview 설정 및 버튼 텍스트 설정
    private void loadBanner() {
        // Loads the HTML with a null base URL; the image src is the banner's own URL.
        webView.loadDataWithBaseURL(null, String.format(formattedHtml, bannerList.get(currentBannerIdx).imgURL), "text/html", "UTF8", null);
        // The toggle always starts off for each banner, even if a date was stored for it before.
        toggleOff();
        // The go button is shown only when the banner has button text and its landType is not the
        // none value; INVISIBLE keeps its layout space.
        if(!NXStringUtil.isNull(bannerList.get(currentBannerIdx).buttonText) && WORK_ON_BTN_TYPE_NONE != bannerList.get(currentBannerIdx).landType) {
            goLinearLayout.setVisibility(View.VISIBLE);
            buttonTextView.setText(bannerList.get(currentBannerIdx).buttonText);
        } else {
            goLinearLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleOn() {
        toggleStatusLinearLayout.setVisibility(View.VISIBLE);
        toggleLinearLayout.setBackgroundResource(R.drawable.toggle_bg_t);
    }

    private void toggleOff() {
        toggleStatusLinearLayout.setVisibility(View.GONE);
        toggleLinearLayout.setBackgroundResource(R.drawable.toggle_bg_n);
    }

    class NPBannerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown at the start of each page load and closed in onPageFinished.
            progressDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            // The page's click script lands here; returning true stops the WebView from trying to
            // load the custom scheme.
            if (url.startsWith("npbanner://clickimg")) {
                if(currentBannerIdx < bannerList.size()) {
                    bannerManager.clickBanner(getActivity(), NPFullBannerDialog.this, bannerList.get(currentBannerIdx), NXBannerManager.REQ_BANNER_CLICK_IMG);
                }

                result = true;
            } else {
                // Any other URL falls back to the default handling, which lets the WebView load it
                // itself.
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Load errors are only logged; the dialog stays on the current banner.
            Log.e("BANNERERROR", "errorCode "+errorCode+" description "+description+" url "+failingUrl);
        }
    }
}
