/*
 * Robolectric tests that drive NXToyPlateManager against a stub platform server started by
 * TestSdk, and check the dialog fragments it adds to a plain Activity. Each test gets a fresh
 * server, SDK and manager instance in setUp, and the server is stopped in tearDown. Helpers wait
 * for a fragment by tag, then read its title, the text rows of its list and the resource ids
 * behind its images. The assertions compare these with the stub server's answers, with the request
 * bodies the server recorded, or with plates cached in preferences.
 */
package kr.co.callalin.npaccount.plate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPGameInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPBasePlateDialog;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPFAQDialog;
import kr.co.callalin.toy.android.ui.board.NPForumDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.api.request.NXToyRequestType;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasePlateTest {
    /**
     * Started anew for each test; its recorded requests show what the manager asked for and how
     * often.
     */
    private StubPlatformServer server;
    private Activity activity;
    private NXToyPlateManager manager;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Drops any manager instance an earlier test left behind, so the getInstance call below
        // builds one with this test's activity.
        NXToyPlateManager.disposeOfInstance();
        manager = NXToyPlateManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen shown under tag, once it is there. */
    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T shown(String tag) throws InterruptedException {
        // Polls until the fragment exists, because many screens open only after a server reply
        // arrives on another thread.
        TestSdk.await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        // Runs any transaction still queued so the dialog is created before its state is checked.
        activity.getFragmentManager().executePendingTransactions();
        // The cast is unchecked: the caller's assignment picks the type, and a wrong type fails
        // there with a ClassCastException.
        T screen = (T) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue(screen.getDialog().isShowing());
        return screen;
    }

    private static String text(DialogFragment screen, int id) {
        // Assumes the id names a TextView inside the dialog; an absent id ends in a
        // NullPointerException.
        return ((TextView) screen.getDialog().findViewById(id)).getText().toString();
    }

    /** The rows NPPlateAdapter put in the plate_list, in order. */
    private static List<TextView> rows(DialogFragment screen) {
        // Flattens two levels: each child of plate_list is a row group whose children are
        // TextViews, so the list holds every text view, row by row and left to right, not one
        // entry per row group.
        List<TextView> rows = new ArrayList<>();
        ViewGroup list = screen.getDialog().findViewById(R.id.plate_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                rows.add((TextView) row.getChildAt(j));
            }
        }
        return rows;
    }

    private static List<String> labels(DialogFragment screen) {
        List<String> labels = new ArrayList<>();
        for (TextView row : rows(screen)) {
            labels.add(row.getText().toString());
        }
        return labels;
    }

    private static int drawableOf(View image) {
        // Reads, through the Robolectric shadow, the resource id the ImageView's drawable was
        // created from, so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void customerServiceShowsTheServersPlateOfGroupZeroOrACachedPlate() throws Exception {
        manager.showCustomerService(activity, Map.of("character", "Hero"));
        NXPBasePlateDialog plate = shown(NXPBasePlateDialog.TAG);
        // The first recorded request body carries the group the screen asked for.
        assertEquals(0, server.getRequests("/sdk/plate/get").get(0).json().get("group").getAsInt());
        assertEquals("Customer Service", text(plate, R.id.title));
        assertEquals(List.of("Notice", "FAQ", "Customer Center", "Forum", "Terms", "My Account", "Game Info",
                "Push Settings", "Back Up Game Data", "Restore Game Data"), labels(plate));
        // The back button stays hidden on a plate opened at the top level.
        assertEquals(View.GONE, plate.getDialog().findViewById(R.id.backBtn).getVisibility());
        plate.getDialog().findViewById(R.id.closeBtn).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // After dismissal has run, the fragment no longer holds a dialog.
        assertNull(plate.getDialog());

        // the plates kept for the SDK's locale are shown without asking; a group they lack shows nothing
        String locale = NXToyLocaleManager.getInstance().getLocale().getLocaleCode();
        NXToyCommonPreferenceController.getInstance().setBasePlate(locale,
                "[{\"group\":2,\"title\":\"Kept\",\"items\":[{\"code\":\"faq\",\"name\":\"Help\"}]}]");
        // Group 3 is absent from the cached JSON.
        manager.showPlate(activity, 3, null);
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        manager.showPlate(activity, 2, null);
        plate = shown(NXPBasePlateDialog.TAG);
        assertEquals("Kept", text(plate, R.id.title));
        assertEquals(List.of("Help"), labels(plate));
        // Still only the request from the first call, so neither showPlate call went to the
        // server.
        assertEquals(1, server.getRequests("/sdk/plate/get").size());
    }

    @Test
    public void anErrorAnswerShowsTheServersTextInAnAlert() throws Exception {
        // A thrown Failure makes the stub answer with that status and text; the test expects the
        // text to become the alert's message.
        server.route("/sdk/terms/get", request -> {
            throw new StubPlatformServer.Failure(503, "terms are resting");
        });
        server.route("/sdk/gameinfo/get", request -> {
            throw new StubPlatformServer.Failure(503, "no game info now");
        });
        // A LinkedHashMap keeps insertion order, so the calls run one after another, and each key
        // is the message expected from its call.
        Map<String, Runnable> calls = new LinkedHashMap<>();
        calls.put("no base plate of group 9", () -> manager.showPlate(activity, 9, null));
        calls.put("terms are resting", () -> manager.showTermsList(activity, "Terms"));
        calls.put("no game info now", () -> manager.showGameInfo(activity));
        for (Map.Entry<String, Runnable> call : calls.entrySet()) {
            // Keeps the latest alert from before the call, so the wait can tell when a different
            // alert object appears.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            call.getValue().run();
            TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(call.getKey(), shadowOf(alert).getMessage().toString());
            assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }
        // Error answers open alerts only; no fragment is added for any of the three calls.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void eachPlateItemOpensTheScreenItsCodeNames() throws Exception {
        // Login type 4 gives the session a signed-in type, which the My Account item needs in
        // order to open (see the last test).
        NXToySessionManager.getInstance().getSession().setType(4);
        List<String> metas = new ArrayList<>();
        // The listener collects the metadata strings that plate items hand to the game.
        manager.showPlate(activity, 0, Map.of("character", "Hero"), metas::add);
        // Rows come in the group 0 order checked in the first test, Notice first and Restore last.
        List<TextView> items = rows(shown(NXPBasePlateDialog.TAG));

        // The plate stays open while each item opens its screen on top, so the same row views can
        // be clicked in turn.
        items.get(0).performClick();
        shown(NPNoticeDialog.TAG);
        items.get(1).performClick();
        shown(NPFAQDialog.TAG);
        items.get(2).performClick();
        // The meta map given to showPlate reaches the customer-service screen as a JSON string
        // under "metaData".
        assertEquals("{\"character\":\"Hero\"}", shown(NPCSDialog.TAG).getArguments().getString("metaData"));
        items.get(3).performClick();
        // The forum item passes its id as the int argument forumId.
        assertEquals(7, shown(NPForumDialog.TAG).getArguments().getInt("forumId"));
        items.get(4).performClick();
        assertEquals("Terms", text(shown("NPTermsListDialog"), R.id.title));
        items.get(5).performClick();
        assertEquals("My Account", text(shown("NPUserInfoDialog"), R.id.title));
        items.get(6).performClick();
        shown("NPGameInfoDialog");
        items.get(7).performClick();
        shown(NPPushSettingDialog.TAG);
        // backup shows the token the server gave for it; restore opens the screen that takes one
        items.get(8).performClick();
        NPDataBackupDialog backup = shown(NPDataBackupDialog.TAG);
        // Opening backup makes exactly one request to the migration backup endpoint.
        assertEquals(1, server.getRequests("/sdk/migration/backup").size());
        assertEquals("Back Up Game Data", text(backup, R.id.title));
        // The token is four groups of four uppercase letters or digits, separated by single
        // spaces.
        assertTrue(text(backup, R.id.mgToken).matches("[A-Z0-9]{4}( [A-Z0-9]{4}){3}"));
        items.get(9).performClick();
        assertEquals("Restore Game Data", text(shown(NPDataRestoreDialog.TAG), R.id.title));
        // Counts the fragments already open, so the next plate is found at that index.
        int open = activity.getFragmentManager().getFragments().size();

        manager.showPlate(activity, 1, null, metas::add);
        TestSdk.await(() -> activity.getFragmentManager().getFragments().size() == open + 1);
        // Looked up by position, not by tag, because the group 0 plate is still open under the
        // same NXPBasePlateDialog.TAG.
        NXPBasePlateDialog links = (NXPBasePlateDialog) activity.getFragmentManager().getFragments().get(open);
        assertEquals("Links", text(links, R.id.title));
        rows(links).get(0).performClick();
        NPWebDialogTitleBar web = shown(NPWebDialogTitleBar.TAG);
        assertEquals("Events", text(web, R.id.tvWebtitle));
        assertEquals("https://www.example.com/events", shadowOf((WebView) web.getDialog().findViewById(R.id.npcommon_webview)).getLastLoadedUrl());
        rows(links).get(1).performClick();
        // The second link leaves the app: Robolectric records the VIEW intent instead of starting
        // a browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());
        rows(links).get(2).performClick();
        // Exactly one entry: only the third link hands metadata to the listener, and none of the
        // group 0 items did.
        assertEquals(List.of("{\"coupon\":\"WELCOME\"}"), metas);
    }

    @Test
    public void termsListShowsTheServersTermsAndOpensTheTappedOne() throws Exception {
        manager.showTermsList(activity, "Terms");
        NPTermsListDialog terms = shown("NPTermsListDialog");
        // The terms request asks for the "baseplate" type.
        assertEquals("baseplate", server.getRequests("/sdk/terms/get").get(0).json().get("type").getAsString());
        assertEquals("Terms", text(terms, R.id.title));
        assertEquals(List.of("Terms of Service", "Privacy Policy"), labels(terms));

        rows(terms).get(1).performClick();
        NPWebDialogTitleBar page = shown(NPWebDialogTitleBar.TAG);
        assertEquals("Privacy Policy", text(page, R.id.tvWebtitle));
        // The tapped second row loads its page from the page server's base URL plus /term/text/2.
        assertEquals(NXToyRequestType.getPageServerURL() + "/term/text/2",
                shadowOf((WebView) page.getDialog().findViewById(R.id.npcommon_webview)).getLastLoadedUrl());
    }

    @Test
    public void gameInfoShowsTheRatingAndFieldsItWasGiven() throws Exception {
        manager.showGameInfo(activity);
        NPGameInfoDialog info = shown("NPGameInfoDialog");
        assertEquals("Example Quest", text(info, R.id.title));
        assertEquals("Ages 15 and over", text(info, R.id.ageRating));
        // A rating of 15 picks the 15 icon.
        assertEquals(R.drawable.icon_15_72, drawableOf(info.getDialog().findViewById(R.id.imgAgeRating)));
        // The table background is an opaque ARGB colour set from the game info.
        assertEquals(0xffffcc00, ((ColorDrawable) info.getDialog().findViewById(R.id.customerservice_table).getBackground()).getColor());
        assertEquals("Example Quest", text(info, R.id.serviceTitle));
        assertEquals("Example Games Inc.", text(info, R.id.companyName));
        assertEquals("120-81-00000", text(info, R.id.companyNo));
        LinearLayout fields = info.getDialog().findViewById(R.id.gameGrbInfo);
        // One image view per content field, in the order given.
        assertEquals(2, fields.getChildCount());
        assertEquals(R.drawable.icon_violence_72, drawableOf(fields.getChildAt(0)));
        assertEquals(R.drawable.icon_language_72, drawableOf(fields.getChildAt(1)));

        // an adults-only game; a content the screen has no name for takes a place without an icon
        NPGameInfoDialog adults = NPGameInfoDialog.newInstance("{\"title\":\"Night\",\"grbRating\":18,"
                + "\"grbField\":[\"Horror\",\"Spiders\"],\"company\":\"C\",\"companyNo\":\"1\"}");
        adults.showDialog(activity, "adults");
        shown("adults");
        assertEquals("Adults only", text(adults, R.id.ageRating));
        assertEquals(R.drawable.icon_18_72, drawableOf(adults.getDialog().findViewById(R.id.imgAgeRating)));
        fields = adults.getDialog().findViewById(R.id.gameGrbInfo);
        assertEquals(R.drawable.icon_horror_72, drawableOf(fields.getChildAt(0)));
        // The unrecognised "Spiders" field still adds an ImageView, only with no drawable, so the
        // number of children follows the number of fields.
        assertNull(((ImageView) fields.getChildAt(1)).getDrawable());

        // a result without info (Gson writes it as null) shows the screen with its plain title
        NPGameInfoDialog none = NPGameInfoDialog.newInstance("null");
        none.showDialog(activity, "none");
        // "Setting" is the title used when the screen gets no info.
        assertEquals("Setting", text(shown("none"), R.id.title));
    }

    @Test
    public void myAccountShowsTheLabelOfTheSessionsLoginType() throws Exception {
        // not signed in: nothing opens
        manager.showMyAccount(activity, "My Account");
        // The condition holds at once; the assertion then checks that no fragment was added.
        TestSdk.await(() -> true);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());

        NXToySessionManager.getInstance().getSession().setType(4);
        manager.showMyAccount(activity, "My Account");
        NPUserInfoDialog account = shown("NPUserInfoDialog");
        assertEquals("My Account", text(account, R.id.title));
        assertEquals("You are signed in with your e-mail account.", text(account, R.id.login_text));
        assertEquals(R.drawable.btn_account_email, drawableOf(account.getDialog().findViewById(R.id.login_type_icon)));
        // Type 4 is the e-mail login, which matches the text and icon checked above.
        assertEquals("E-mail", NPLoginUIUtil.getNameFromLoginType(4));
        account.dismiss();

        // An unknown type falls back to the guest text and icon, and a null title falls back to
        // "Setting".
        NXToySessionManager.getInstance().getSession().setType(9999);
        manager.showMyAccount(activity, null);
        account = shown("NPUserInfoDialog");
        assertEquals("Setting", text(account, R.id.title));
        assertEquals("You are playing as a guest. Link an account to keep your game.", text(account, R.id.login_text));
        assertEquals(R.drawable.btn_account_guest, drawableOf(account.getDialog().findViewById(R.id.login_type_icon)));
    }
}
