/*
 * Robolectric tests of NXBannerManager against a stub platform server. They cover the starting
 * banners of group 1 in NPFullBannerDialog, the "don't show today" date kept in preferences, the
 * click counts posted to /sdk/banner/click, and the ending banner dialog. Two listener fields
 * write every callback into the heard and failures lists, which the tests compare in order.
 * Helpers find a showing dialog by tag after flushing fragment transactions and the main looper.
 * Others read the banner image URL from the HTML a WebView was loaded with, fake an image tap
 * through the WebViewClient, and send the back key.
 */
package kr.co.callalin.npaccount.promotion;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private StubPlatformServer server;
    private Activity activity;
    private NXBannerManager manager;
    /** What the game's banner listeners heard, in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Results passed to onFailed, kept apart from heard so their error codes and texts can be
     * checked.
     */
    private final List<NXToyResult> failures = new ArrayList<>();

    private final NPBannerListener bannerListener = new NPBannerListener() {
        public void onFailed(NXToyResult result) { failures.add(result); }
        public void onDismissBanner() { heard.add("dismiss"); }
        public void onBannerClick(Activity activity, String landInfo) { heard.add("click " + landInfo); }
    };

    /**
     * Its entries carry an "ending" prefix, so they can be told apart from the starting banner's
     * callbacks in the shared heard list.
     */
    private final NPEndingBannerListener endingListener = new NPEndingBannerListener() {
        public void onBannerClick(Activity activity, String landInfo) { heard.add("ending click " + landInfo); }
        public void onExit(Activity activity) { heard.add("exit"); }
        public void onDismissBanner() { heard.add("ending dismiss"); }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        // Drops the instance an earlier test left, so getInstance below builds one for this test's
        // activity.
        NXBannerManager.disposeOfInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = NXBannerManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DialogFragment screen(String tag) {
        activity.getFragmentManager().executePendingTransactions();
        // Idling the main looper runs posted work, such as a dismissal, before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null unless a dialog exists and is showing, so tests can assertNull after a
        // screen closes.
        return screen != null && screen.getDialog() != null && screen.getDialog().isShowing() ? screen : null;
    }

    private DialogFragment showStarting() throws InterruptedException {
        // Group 1 holds the starting banners; the list arrives from the server asynchronously,
        // hence the wait.
        manager.showBanner(activity, 1, bannerListener);
        TestSdk.await(() -> screen("NPFullBannerDialog") != null);
        return screen("NPFullBannerDialog");
    }

    private static View view(DialogFragment screen, int id) {
        return screen.getDialog().findViewById(id);
    }

    /** The image of the banner page the screen's WebView shows. */
    private static String image(DialogFragment screen, int webViewId) {
        ShadowWebView web = shadowOf((WebView) view(screen, webViewId));
        // Uses the data of the last loadDataWithBaseURL call, which holds the banner page's HTML.
        String html = web.getLastLoadDataWithBaseURL().data;
        return html.substring(html.indexOf("https://img.example/banner/"), html.indexOf(".png"));
    }

    private static void tapImage(DialogFragment screen, int webViewId) {
        WebView webView = (WebView) view(screen, webViewId);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "npbanner://clickimg"));
    }

    private static void pressBack(DialogFragment screen) {
        // A Dialog acts on back only after a down event followed by its up event, so both are
        // sent.
        screen.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The clicks counted (group/sn/type), sorted: the requests go out in parallel. */
    private List<String> clicksCounted(int count) throws InterruptedException {
        TestSdk.await(() -> clicks().size() == count);
        return clicks();
    }

    private List<String> clicks() {
        List<String> clicks = new ArrayList<>();
        for (StubPlatformServer.Request request : server.getRequests("/sdk/banner/click")) {
            JsonObject body = request.json();
            clicks.add(body.get("groupCode").getAsString() + "/" + body.get("sn").getAsInt() + "/" + body.get("type").getAsInt());
        }
        // Natural string order, so "1/101/0" sorts before "1/101/1".
        clicks.sort(null);
        return clicks;
    }

    @Test
    public void startingBannersShowOneAfterAnotherAndTheLastCloseTellsTheGame() throws Exception {
        DialogFragment banner = showStarting();
        assertEquals("https://img.example/banner/101", image(banner, R.id.npbanner_webview));
        assertEquals("Double gold weekend", ((TextView) view(banner, R.id.npbanner_go_text_tv)).getText().toString());
        assertEquals(View.VISIBLE, view(banner, R.id.npbanner_go_ll).getVisibility());

        // Closing a banner that is not the last shows the next one in the same dialog instead of
        // dismissing it.
        view(banner, R.id.npbanner_close_iv).performClick();
        assertEquals("https://img.example/banner/102", image(banner, R.id.npbanner_webview));
        pressBack(banner);
        assertEquals("https://img.example/banner/103", image(banner, R.id.npbanner_webview));
        // Neither close nor back told the game anything while banners remained.
        assertTrue(heard.isEmpty());
        view(banner, R.id.npbanner_close_iv).performClick();
        assertNull(screen("NPFullBannerDialog"));
        // Closing the last banner dismisses the dialog and calls onDismissBanner once.
        assertEquals(List.of("dismiss"), heard);
        assertTrue(failures.isEmpty());
    }

    @Test
    public void dontShowTodayHidesABannerUntilTheNextDayAndEmptyGroupsFail() throws Exception {
        NXToyCommonPreferenceController prefs = NXToyCommonPreferenceController.getInstance();
        // BASIC_ISO_DATE writes the day as yyyyMMdd, the form the preference stores.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        DialogFragment banner = showStarting();
        View toggle = view(banner, R.id.npbanner_toggle_ll);
        toggle.performClick();
        assertEquals(View.VISIBLE, view(banner, R.id.npbanner_toggle_status_ll).getVisibility());
        assertEquals("Don't show today", ShadowToast.getTextOfLatestToast());
        // The first tap stores today's date for banner 101.
        assertEquals(today, prefs.getNotShowDateForBanner(101));
        toggle.performClick();
        assertEquals(View.GONE, view(banner, R.id.npbanner_toggle_status_ll).getVisibility());
        // A second tap clears the stored date to an empty string.
        assertEquals("", prefs.getNotShowDateForBanner(101));
        // A third tap stores it again, so the next showing leaves out 101.
        toggle.performClick();
        banner.dismiss();

        // today the first banner is left out; marked the day before, it is back
        assertEquals("https://img.example/banner/102", image(showStarting(), R.id.npbanner_webview));
        screen("NPFullBannerDialog").dismiss();
        // A date from the day before no longer hides the banner.
        prefs.setNotShowDateForBanner(101, LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        assertEquals("https://img.example/banner/101", image(showStarting(), R.id.npbanner_webview));
        screen("NPFullBannerDialog").dismiss();

        // every banner hidden for today, and a group without banners
        manager.setNotShowDateForBanner(101, today);
        manager.setNotShowDateForBanner(102, today);
        manager.setNotShowDateForBanner(103, today);
        manager.showBanner(activity, 1, bannerListener);
        // With every banner of group 1 hidden, the listener's onFailed is called and no screen
        // opens.
        TestSdk.await(() -> failures.size() == 1);
        manager.showBanner(activity, 7, bannerListener);
        TestSdk.await(() -> failures.size() == 2);
        // The two cases differ only in error code: all hidden versus a group with no banners; the
        // text and request tag are the same.
        assertEquals(NXToyErrorCode.HAVENT_SHOW_BANNER.getCode(), failures.get(0).errorCode);
        assertEquals(NXToyErrorCode.NOT_REGISTERED_BANNER.getCode(), failures.get(1).errorCode);
        for (NXToyResult failure : failures) {
            assertEquals("There is no banner to show.", failure.errorText);
            assertEquals(NXToyRequestType.GetBannerList.getCode(), failure.requestTag);
        }
        assertNull(screen("NPFullBannerDialog"));
    }

    @Test
    public void startingBannerClicksAreCountedAndLandByTheirType() throws Exception {
        DialogFragment banner = showStarting();
        // 101 leads outside the app, by its button and its image
        view(banner, R.id.npbanner_go_ll).performClick();
        tapImage(banner, R.id.npbanner_webview);
        for (int i = 0; i < 2; i++) {
            // Both the button and the image started a VIEW intent with FLAG_ACTIVITY_NEW_TASK; the
            // loop reads them in the order they were started.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://event.example/gold", view.getDataString());
            assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // Landing outside the app leaves the banner open.
        assertNotNull(screen("NPFullBannerDialog"));

        // 102 opens a web board in the app, over the banner
        view(banner, R.id.npbanner_close_iv).performClick();
        view(banner, R.id.npbanner_go_ll).performClick();
        // The board dialog is shown over the banner, which stays open.
        DialogFragment board = screen(NPWebDialogFullScreen.TAG);
        assertEquals("https://board.example/notice/102",
                shadowOf((WebView) view(board, R.id.npcommon_webview)).getLastLoadedUrl());
        assertNotNull(screen("NPFullBannerDialog"));
        board.dismiss();

        // 103 closes the banner and hands its information to the game
        view(banner, R.id.npbanner_close_iv).performClick();
        view(banner, R.id.npbanner_go_ll).performClick();
        assertNull(screen("NPFullBannerDialog"));
        // Only banner 103 calls the listener, with its land info; the outside and board landings
        // of 101 and 102 did not.
        assertEquals(List.of("click gift=103"), heard);
        // Banner 101 is counted under types 0 and 1, one for each way it was clicked. Banners 102
        // and 103 are counted only for their buttons.
        assertEquals(List.of("1/101/0", "1/101/1", "1/102/1", "1/103/1"), clicksCounted(4));
    }

    @Test
    public void endingBannerComesFromTheBannerListAndSendsEachClickType() throws Exception {
        List<NXToyResult> results = new ArrayList<>();
        // Fetches the banner list of group 0 directly, the same list the ending banner uses.
        manager.getBanners(0, results::add);
        TestSdk.await(() -> results.size() == 1);
        NXToyBannerListResult list = (NXToyBannerListResult) results.get(0);
        assertEquals(0, list.errorCode);
        assertEquals(201, list.result.bannerList.get(0).sn);
        assertEquals(NXToyRequestType.GetBannerList.getCode(), list.requestTag);

        // the button and the image land in the game; both are counted under the ending group
        manager.showEndingBanner(activity, endingListener);
        // Checked without waiting, right after the list request above has finished.
        DialogFragment ending = screen("NXPClosingBannerDialog");
        assertEquals("https://img.example/banner/201", image(ending, R.id.npendingbanner_webview));
        assertEquals("Claim tomorrow's reward", ((TextView) view(ending, R.id.npendingbanner_go_btn)).getText().toString());
        view(ending, R.id.npendingbanner_go_btn).performClick();
        // The button closes the ending dialog and passes land info to the game.
        assertNull(screen("NXPClosingBannerDialog"));
        manager.showEndingBanner(activity, endingListener);
        tapImage(screen("NXPClosingBannerDialog"), R.id.npendingbanner_webview);
        assertNull(screen("NXPClosingBannerDialog"));

        // exit and close (also by back) are not counted
        manager.showEndingBanner(activity, endingListener);
        view(screen("NXPClosingBannerDialog"), R.id.npendingbanner_exit_btn).performClick();
        assertNull(screen("NXPClosingBannerDialog"));
        manager.showEndingBanner(activity, endingListener);
        view(screen("NXPClosingBannerDialog"), R.id.npendingbanner_close_btn).performClick();
        manager.showEndingBanner(activity, endingListener);
        pressBack(screen("NXPClosingBannerDialog"));
        assertNull(screen("NXPClosingBannerDialog"));
        assertEquals(List.of("ending click reward=201", "ending click reward=201", "exit", "ending dismiss", "ending dismiss"), heard);
        // Only the two landing clicks are counted, both under group 0.
        assertEquals(List.of("0/201/0", "0/201/1"), clicksCounted(2));
    }
}
