package kr.co.callalin.toy.android.ui.banner;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.api.result.model.NXToyBanner;

/**
 * The ending banner, shown when the player leaves the game: the stored banner's image and button,
 * an exit button and a close ("don't show again") button. Every tap goes to
 * NXBannerManager.clickClosingBanner with its click type.
 */
public class NXPClosingBannerDialog extends NPDialogFragment {
    public static final String TAG = "NXPClosingBannerDialog";
    private static final String KEY_BANNER = "banner";

    private static final int WORK_ON_BTN_TYPE_NONE = 2;

    private String formattedHtml = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0\"></head><body style='margin:0;padding:0; background-color:darkgray;'><script>function c(){document.location.href='npbanner://clickimg';}</script><style type='text/css'>img { width: 100%% ; height: auto; }</style><img onclick='c()' src=\"%s\"/></body></html>";

    private NXToyBanner banner;
    private NXBannerManager bannerManager;
    private WebView webView;
    private Button goButton;
    private Button exitButton;
    private Button closeButton;

    /**
     * banner is the banner as JSON; an empty one shows only the exit and close buttons.
     */
    public static NXPClosingBannerDialog newInstance(Activity activity, String banner) {
        NXPClosingBannerDialog dialogFragment = new NXPClosingBannerDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_BANNER, banner);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerManager = NXBannerManager.getInstance(getActivity().getApplicationContext());
        banner = NXJsonUtil.fromObject(getArguments().getString(KEY_BANNER), NXToyBanner.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.endingbanner);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        webView = (WebView) dialog.findViewById(R.id.npendingbanner_webview);
        goButton = (Button) dialog.findViewById(R.id.npendingbanner_go_btn);
        exitButton = (Button) dialog.findViewById(R.id.npendingbanner_exit_btn);
        closeButton = (Button) dialog.findViewById(R.id.npendingbanner_close_btn);

        if (banner != null) {
            webView.setBackgroundColor(Color.DKGRAY);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The image tap of the HTML template.
                    if (url.startsWith("npbanner://clickimg")) {
                        click(NXBannerManager.REQ_ENDINGBANNER_CLICK_IMG);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            webView.loadDataWithBaseURL(null, String.format(formattedHtml, banner.imgURL), "text/html", "UTF8", null);
        } else {
            webView.setVisibility(View.GONE);
        }

        // As on the starting banner, the button shows only with a text and a landType other than 2.
        if (banner != null && !NXStringUtil.isNull(banner.buttonText) && WORK_ON_BTN_TYPE_NONE != banner.landType) {
            goButton.setText(banner.buttonText);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(NXBannerManager.REQ_ENDINGBANNER_CLICK_BTN);
                }
            });
        } else {
            goButton.setVisibility(View.GONE);
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(NXBannerManager.REQ_ENDINGBANNER_CLICK_END);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(NXBannerManager.REQ_ENDINGBANNER_DISMISS);
            }
        });

        return dialog;
    }

    /**
     * Back closes the banner as the close button does.
     */
    @Override
    public void onBackPressed() {
        click(NXBannerManager.REQ_ENDINGBANNER_DISMISS);
    }

    /**
     * Exit and close shut the dialog before the manager tells the game; image and button taps
     * leave that to the manager, which closes it only when the banner lands in the game.
     */
    private void click(int clickType) {
        Activity activity = getActivity();
        if (clickType == NXBannerManager.REQ_ENDINGBANNER_CLICK_END || clickType == NXBannerManager.REQ_ENDINGBANNER_DISMISS) {
            dismiss();
        }
        bannerManager.clickClosingBanner(activity, this, banner, clickType);
    }
}
