/*
 * Drives each web dialog of the board package under Robolectric against a stub platform server.
 * The tests check which URL and extra headers reach the WebView, and how the dialog's
 * WebViewClient and chrome client react to page loads, links and file inputs. They also check how
 * back, close and in-page links end a dialog. setUp starts the server and SDK and builds a host
 * activity before every test, and tearDown stops the server afterwards. Tests that need an account
 * first fill in the SDK's shared session, so its values show up in the expected URLs and headers.
 */
package kr.co.callalin.toy.android.ui.board;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyCloseResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyWebShopResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBoardTest {
    /** The client id of the example manifest's service key, 2003.NDg1MaY5dDUz.toy. */
    private static final String CLIENT_ID = "NDg1MaY5dDUz";
    /**
     * The headers that page-server dialogs (notice, FAQ, forum, customer centre, today page) must
     * send. The maps are compared with equals, so one extra or missing header fails the assertion.
     */
    private static final Map<String, String> TOY_HEADERS = Map.of("x-toy-locale", "en-US", "x-toy-client-id", CLIENT_ID);

    /** A host activity forwarding results as a game must. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without this forwarding, results of intents started for result, such as the file
            // chooser and gallery in the customer-centre test, would never reach
            // NPActivityResultManager or the dialog waiting on them.
            NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A fresh server is created for each test and is kept only so tearDown can stop it.
     */
    private StubPlatformServer server;
    private Activity activity;
    /**
     * Base page-server URL, read in setUp after the SDK starts; it is the prefix of every
     * page-server URL the tests expect.
     */
    private String page;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        page = NXToyRequestType.getPageServerURL();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The dialog is tagged with its class's simple name and then settled, so the fragment
     * transaction has run before isShowing is checked. The generic type hands back the concrete
     * dialog so tests can reach its own fields.
     */
    private <T extends NPWebDialogBase> T open(T dialog) {
        dialog.showDialog(activity, dialog.getClass().getSimpleName());
        settle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * executePendingTransactions commits queued fragment adds and removes, and idling the main
     * looper runs tasks the dialogs post, such as dismissals after a link is handled. Without this
     * step, assertions would read state from before the dialog showed or closed.
     */
    private void settle() {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView web(NPWebDialogBase dialog) {
        return shadowOf(dialog.currentWebView);
    }

    private static WebViewClient client(NPWebDialogBase dialog) {
        return web(dialog).getWebViewClient();
    }

    /** A page loads as a WebView reports it: started, then finished. */
    private static void pageLoads(NPWebDialogBase dialog, String url) {
        // The order matters: these dialogs show their spinner on start and update buttons and
        // title on finish. A null favicon stands in for the missing bitmap.
        client(dialog).onPageStarted(dialog.currentWebView, url, null);
        client(dialog).onPageFinished(dialog.currentWebView, url);
    }

    private void pressBack(NPWebDialogBase dialog) {
        // Down and up are both dispatched, as in a real key press, so the dialog's key handling
        // sees the whole press. settle then lets any resulting dismissal complete.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private void close(NPWebDialogBase dialog) {
        dialog.closeButton.performClick();
        settle();
    }

    private static void assertClosed(NPWebDialogBase dialog) {
        // A closed dialog has no Dialog object and is no longer added to the activity. Both
        // conditions are checked.
        assertNull(dialog.getDialog());
        assertFalse(dialog.isAdded());
    }

    /**
     * Mutates the SDK's shared session in place and returns it. Later tests expect npsn 1234,
     * token tok-1, code A1 and the account id in URLs, headers or injected script.
     */
    private static NXToySession signIn() {
        NXToySession session = NXToySessionManager.getInstance().getSession();
        session.setNpsn(1234);
        session.setNPToken("tok-1");
        session.setNpaCode("A1");
        session.setAccountId("gamer@mail.example");
        session.setType(4);
        return session;
    }

    @Test
    public void fullScreenBoardOfABannerLinkLoadsItFollowsLinksAndBackWalksHistoryThenCloses() {
        // showWebNotitle does not return the dialog, so the test finds it through the fragment
        // manager by NPWebDialogFullScreen.TAG.
        NXBoardManager.getInstance(activity).showWebNotitle(activity, "https://board.example/event/1");
        settle();
        FragmentManager fragments = activity.getFragmentManager();
        NPWebDialogFullScreen board = (NPWebDialogFullScreen) fragments.findFragmentByTag(NPWebDialogFullScreen.TAG);
        assertTrue(board.getDialog().isShowing());
        assertEquals("https://board.example/event/1", web(board).getLastLoadedUrl());
        // An outside banner link is loaded with no extra headers.
        assertNull(web(board).getLastAdditionalHttpHeaders());

        // loading: spinner up, buttons hidden, back ignored
        client(board).onPageStarted(board.currentWebView, "https://board.example/event/1", null);
        assertTrue(board.progressDialog.isShowing());
        assertEquals(View.GONE, board.closeButton.getVisibility());
        // While a page is loading, back neither calls goBack nor closes the board.
        pressBack(board);
        assertEquals(0, web(board).getGoBackInvocations());
        assertTrue(board.getDialog().isShowing());
        client(board).onPageFinished(board.currentWebView, "https://board.example/event/1");
        assertFalse(board.progressDialog.isShowing());
        assertEquals(View.VISIBLE, board.closeButton.getVisibility());
        // After the load finishes, the close button reappears. The back button stays gone because
        // the shadow reports no history yet.
        assertEquals(View.GONE, board.backButton.getVisibility());

        // http links load in the board; other schemes go to the system
        assertTrue(client(board).shouldOverrideUrlLoading(board.currentWebView, "https://board.example/event/2"));
        assertEquals("https://board.example/event/2", web(board).getLastLoadedUrl());
        // A non-http scheme is also handled, but it goes out as an ACTION_VIEW intent carrying the
        // same data string.
        assertTrue(client(board).shouldOverrideUrlLoading(board.currentWebView, "market://details?id=game"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=game", view.getDataString());

        // Once the WebView can go back, a finished load shows the back button. Clicking it calls
        // goBack once and leaves the board open.
        web(board).setCanGoBack(true);
        pageLoads(board, "https://board.example/event/2");
        assertEquals(View.VISIBLE, board.backButton.getVisibility());
        board.backButton.performClick();
        assertEquals(1, web(board).getGoBackInvocations());
        assertTrue(board.getDialog().isShowing());

        // With no history left, the back key closes the board instead of going back.
        web(board).setCanGoBack(false);
        pressBack(board);
        assertClosed(board);
    }

    @Test
    public void titledPagesShowTheirTitleAndNcsAddsDeviceAndQuestions() {
        NPWebDialogTitleBar terms = open(NPWebDialogTitleBar.newInstance("Terms", page + "/term/text/3"));
        TextView title = terms.getDialog().findViewById(R.id.tvWebtitle);
        assertEquals("Terms", title.getText().toString());
        assertEquals(page + "/term/text/3", web(terms).getLastLoadedUrl());
        // The title-bar dialog has no back button field set at all, not just a hidden one.
        assertNull(terms.backButton);
        close(terms);
        assertClosed(terms);

        // The NCS URL already has a query, so P1 to P4 are appended with '&'. P1 is the device
        // model and P2 is "Android OS" plus the release, with the space form-encoded as '+'. P3
        // and P4 come from questionInfos in order, so "a b" becomes "a+b" and "c&d" becomes
        // "c%26d".
        NPNCSDialog ncs = open(NPNCSDialog.newInstance("Question", "https://cs.example/form?type=1", "{\"questionInfos\":[\"a b\",\"c&d\"]}"));
        assertEquals("https://cs.example/form?type=1&P1=" + Build.MODEL + "&P2=Android+OS" + Build.VERSION.RELEASE
                + "&P3=a+b&P4=c%26d", web(ncs).getLastLoadedUrl());
        assertNull(web(ncs).getLastAdditionalHttpHeaders());
        pressBack(ncs);
        assertClosed(ncs);
    }

    @Test
    public void noticeAndFaqOfAGlobalServiceLoadThePageServerWithToyHeaders() {
        List<NXToyCloseResult> closes = new ArrayList<>();
        NPNoticeDialog notice = NPNoticeDialog.newInstance();
        notice.setCloseListener(closes::add);
        open(notice);
        assertEquals(page + "/notice?client_id=" + CLIENT_ID, web(notice).getLastLoadedUrl());
        assertEquals(TOY_HEADERS, web(notice).getLastAdditionalHttpHeaders());
        assertNotNull(notice.backButton);

        // A link on the page server is reloaded with the same client-id headers.
        client(notice).shouldOverrideUrlLoading(notice.currentWebView, page + "/notice/12");
        assertEquals(page + "/notice/12", web(notice).getLastLoadedUrl());
        assertEquals(TOY_HEADERS, web(notice).getLastAdditionalHttpHeaders());

        // back goes back in the page first; at the root it tells the game and closes
        web(notice).setCanGoBack(true);
        pressBack(notice);
        assertEquals(1, web(notice).getGoBackInvocations());
        assertTrue(closes.isEmpty());
        web(notice).setCanGoBack(false);
        pressBack(notice);
        assertEquals(1, closes.size());
        assertEquals("notice", closes.get(0).screenName);
        assertClosed(notice);

        NPFAQDialog faq = open(NPFAQDialog.newInstance());
        assertEquals(page + "/faq?client_id=" + CLIENT_ID, web(faq).getLastLoadedUrl());
        assertEquals(TOY_HEADERS, web(faq).getLastAdditionalHttpHeaders());
        close(faq);
        assertClosed(faq);
    }

    @Test
    public void noticeAndFaqOfAServiceWithoutClientIdLoadTheBoardListTitledByThePage() {
        // An empty client id switches both dialogs to the board-list URLs. The notice uses
        // boardID=1 and the FAQ uses boardID=2 on a different host, and neither dialog creates a
        // back button.
        NXToyCommonPreferenceController.getInstance().setClientID("");
        List<NXToyCloseResult> closes = new ArrayList<>();
        NPNoticeDialog notice = NPNoticeDialog.newInstance();
        notice.setCloseListener(closes::add);
        open(notice);
        assertEquals("https://boardapi.service.example/view/noticeList.nx?language=ko&svcID=2003&boardID=1",
                web(notice).getLastLoadedUrl());
        assertNull(notice.backButton);
        // Once a load finishes, the title bar shows the WebView's own page title.
        pageLoads(notice, web(notice).getLastLoadedUrl());
        TextView title = notice.getDialog().findViewById(R.id.tvWebtitle);
        assertEquals(notice.currentWebView.getTitle(), title.getText().toString());
        close(notice);
        assertEquals("notice", closes.get(0).screenName);
        assertClosed(notice);

        NPFAQDialog faq = open(NPFAQDialog.newInstance());
        assertEquals("https://npacapi.example/view/noticeList.nx?language=ko&svcID=2003&boardID=2",
                web(faq).getLastLoadedUrl());
        pressBack(faq);
        assertClosed(faq);
    }

    @Test
    public void forumSignsInThroughTheAuthPageAndForgetsItAtTheForumRoot() {
        // The forum is first opened through the auth page, which carries npsn, token and
        // redirect_uri /forum/7 from the signed-in session.
        signIn();
        NPForumDialog forum = open(NPForumDialog.newInstance(7));
        assertEquals(page + "/auth?client_id=" + CLIENT_ID + "&npsn=1234&np_token=tok-1&redirect_uri=/forum/7",
                web(forum).getLastLoadedUrl());
        assertEquals(TOY_HEADERS, web(forum).getLastAdditionalHttpHeaders());

        web(forum).setCanGoBack(true);
        // Reaching the forum root clears history and hides back, even though the shadow reports it
        // can go back, so the auth page drops out of the back path. A deeper post page shows back
        // again.
        pageLoads(forum, page + "/forum/7");
        assertTrue(web(forum).wasClearHistoryCalled());
        assertEquals(View.GONE, forum.backButton.getVisibility());
        pageLoads(forum, page + "/forum/7/post/1");
        assertEquals(View.VISIBLE, forum.backButton.getVisibility());
    }

    @Test
    public void customerCentreTellsThePageWhoIsSignedInAndAsksForStorageOnTheReportPage() throws Exception {
        signIn();
        NPCSDialog cs = open(NPCSDialog.newInstance("{\"server\":\"s1\"}"));
        assertEquals(page + "/auth?client_id=" + CLIENT_ID + "&npsn=1234&np_token=tok-1&redirect_uri=/cc",
                web(cs).getLastLoadedUrl());
        assertEquals(TOY_HEADERS, web(cs).getLastAdditionalHttpHeaders());

        // At the /cc root, history is cleared and the last load becomes a javascript: URL. That
        // URL assigns npaInfo with the game meta passed to newInstance, the locale and country,
        // and the account id as emailAddr.
        pageLoads(cs, page + "/cc");
        assertTrue(web(cs).wasClearHistoryCalled());
        String injected = web(cs).getLastLoadedUrl();
        assertTrue(injected, injected.startsWith("javascript:npaInfo = {"));
        assertTrue(injected, injected.contains("\"gameMetaInfo\":{\"server\":\"s1\"}"));
        assertTrue(injected, injected.contains("{\"language\":\"en_US\",\"country\":\"US\"}"));
        assertTrue(injected, injected.contains("{\"emailAddr\":\"gamer@mail.example\"}"));

        // the report page asks for storage; refused, a file input gets a notice, not a chooser
        pageLoads(cs, page + "/cc/report/write?type=1");
        assertEquals(100002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // A denial reported under the same code leaves hasFilePermission false. A file input then
        // gets no chooser, and a toast shows the storage message.
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(100002, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(cs.hasFilePermission);
        assertFalse(cs.webChromeClient.onShowFileChooser(cs.currentWebView, uris -> { }, null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("[Storage] " + activity.getString(R.string.npres_runtime_permission_message_after),
                ShadowToast.getTextOfLatestToast());

        // granted, a file input opens the chooser; the host's forwarded result reaches the page once
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pageLoads(cs, page + "/cc/report/write?type=1");
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(cs.webChromeClient.onShowFileChooser(cs.currentWebView, chosen::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));
        // Forwarding the same request code again returns false and does not call the callback a
        // second time, so the page receives the result only once.
        assertFalse(NPActivityResultManager.getInstance().onActivityResult(chooser.requestCode, Activity.RESULT_OK, null));
        assertEquals(1, chosen.size());

        // the page's image button opens the gallery; the picked image goes into the page
        cs.new NPWebViewJavaScriptInterface().open("photo");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        File image = new File(activity.getCacheDir(), "pic.png");
        Files.write(image.toPath(), "img".getBytes());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The image is injected off the main flow, so the test polls until a load mentions
        // image_base64. It then checks that the encoded contents and the file name both reached
        // the page.
        TestSdk.await(() -> web(cs).getLastLoadedUrl().contains("image_base64"));
        assertTrue(web(cs).getLastLoadedUrl().contains("value='aW1n'"));
        assertTrue(web(cs).getLastLoadedUrl().contains("value='pic.png'"));
    }

    @Test
    public void shopLoadsWithShopHeadersAndHandsItsLinksToTheGame() {
        signIn();
        List<NXToyResult> results = new ArrayList<>();
        NPShopDialog shop = NPShopDialog.newInstance(5);
        shop.setResultListener(results::add);
        open(shop);
        // The shop URL carries the shop id and market, and its headers come from the session and
        // locale rather than from the client-id set.
        assertEquals(NXToyRequestType.getWebShopPageServerURL() + "?shopId=5&market=GOOGLE", web(shop).getLastLoadedUrl());
        assertEquals(Map.of("country", "US", "locale", "en_US", "npsn", "1234", "svcId", "2003"),
                web(shop).getLastAdditionalHttpHeaders());
        // the shop's headers go with links on its host, not to other sites
        client(shop).shouldOverrideUrlLoading(shop.currentWebView, NXToyRequestType.getWebShopPageServerURL() + "/item/1");
        assertEquals("1234", web(shop).getLastAdditionalHttpHeaders().get("npsn"));
        client(shop).shouldOverrideUrlLoading(shop.currentWebView, "https://other.example/");
        assertEquals("https://other.example/", web(shop).getLastLoadedUrl());
        assertNull(web(shop).getLastAdditionalHttpHeaders());

        String link = "webshop://shop.service.example?linktype=";
        // A META webshop link is URL-decoded ("item%3D42" becomes "item=42") and handed to the
        // result listener as a WebShop result, and the shop stays open.
        assertTrue(client(shop).shouldOverrideUrlLoading(shop.currentWebView, link + "META&link=item%3D42"));
        NXToyWebShopResult meta = (NXToyWebShopResult) results.get(0);
        assertEquals("item=42", meta.result.meta);
        assertEquals(NXToyRequestType.WebShop.getCode(), meta.requestTag);
        assertTrue(shop.getDialog().isShowing());

        // a URL scheme opens once, and the shop closes
        assertTrue(client(shop).shouldOverrideUrlLoading(shop.currentWebView, link + "URL_SCHEME&link=mygame%3A%2F%2Fbag"));
        assertEquals("mygame://bag", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        settle();
        assertClosed(shop);

        // a service without client id titles the shop by its page; a link without target closes it
        NXToyCommonPreferenceController.getInstance().setClientID("");
        NPShopDialog other = open(NPShopDialog.newInstance(6));
        pageLoads(other, web(other).getLastLoadedUrl());
        TextView title = other.getDialog().findViewById(R.id.title);
        assertEquals(other.currentWebView.getTitle(), title.getText().toString());
        assertTrue(client(other).shouldOverrideUrlLoading(other.currentWebView, link + "META"));
        settle();
        assertEquals(1, results.size());
        assertClosed(other);
    }

    @Test
    public void eventPageSendsTheCurrentSessionInHeadersOnEveryLoad() {
        NXToySession session = signIn();
        NPEventWebDialog event = open(NPEventWebDialog.newInstance("https://event.example/e/9"));
        assertEquals("https://event.example/e/9", web(event).getLastLoadedUrl());
        assertEquals(Map.of("x-toy-npsn", "1234", "x-toy-nptoken", "tok-1", "x-toy-npacode", "A1",
                "x-toy-country", "US", "x-toy-language", "en_US", "x-toy-os", "Android_" + Build.VERSION.RELEASE),
                web(event).getLastAdditionalHttpHeaders());

        // The event headers are rebuilt from the session on every load, so changing the token
        // shows up on the next link without reopening the dialog.
        session.setNPToken("tok-2");
        client(event).shouldOverrideUrlLoading(event.currentWebView, "https://event.example/e/10");
        assertEquals("tok-2", web(event).getLastAdditionalHttpHeaders().get("x-toy-nptoken"));
        close(event);
        assertClosed(event);
    }

    @Test
    public void showTodayPageCarriesTheClientIdOfTheServiceKey() {
        NPShowTodayDialog today = open(NPShowTodayDialog.newInstance(3));
        // The today page URL carries the client id and the group code 3 under the parameter name
        // gruopCode, as spelled, with the client-id headers.
        assertEquals("https://m.portal.example/today?client_id=" + CLIENT_ID + "&gruopCode=3", web(today).getLastLoadedUrl());
        assertEquals(TOY_HEADERS, web(today).getLastAdditionalHttpHeaders());
        pressBack(today);
        assertClosed(today);
    }
}
