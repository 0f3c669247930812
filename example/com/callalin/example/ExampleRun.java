package com.callalin.example;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.webkit.WebView;

import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShopDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host app under Robolectric: the stand-in platform server, the application,
 * then its launcher activity, and waits for the answers of its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubPlatformServer server = StubPlatformServer.start();
        ExampleGameActivity.print("platform server", server.getUrl());
        try {
            ExampleGameActivity activity = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } while (ExampleGameActivity.pendingCalls.get() > 0 && System.currentTimeMillis() < end);
            printWebPage(activity, NPNoticeDialog.TAG);
            printWebPage(activity, NPShopDialog.TAG);
        } finally {
            server.stop();
        }
    }

    /** What the web screen shown under tag loaded, as Robolectric's WebView reports it. */
    private static void printWebPage(Activity activity, String tag) {
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ShadowWebView webView = shadowOf((WebView) screen.getDialog().findViewById(R.id.npcommon_webview));
        ExampleGameActivity.print(tag + " url", webView.getLastLoadedUrl());
        ExampleGameActivity.print(tag + " headers", webView.getLastAdditionalHttpHeaders());
    }
}
