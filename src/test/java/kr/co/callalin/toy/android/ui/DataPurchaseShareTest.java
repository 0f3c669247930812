/*
 * Robolectric tests of the data backup and restore screens, the purchase age check with its
 * confirm screen, and the share screen, each shown on a plain activity against a stub server.
 * Screens report through setResultListener into the results list, and tests check error codes and
 * request tags in the order the results arrive. shown waits until a DialogFragment under a tag has
 * a dialog that is showing, and the click, text and message helpers act on that dialog's views.
 * Backup tokens come from a real DataBackup request answered by the stub, and the restore test
 * then uses such a token until it is used up.
 */
package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callalin.core.requestpostman.request.NXToyRequest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundConfirmDialog;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundDialog;
import kr.co.callalin.toy.android.ui.etc.NPShareDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyDataBackupResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyShareResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataPurchaseShareTest {
    private StubPlatformServer server;
    private Activity activity;
    /**
     * Results from every screen in a test, in arrival order, so the indices in assertions count
     * across screens.
     */
    private final List<NXToyResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen shown under tag, once it is there. */
    private DialogFragment shown(String tag) throws InterruptedException {
        TestSdk.await(() -> {
            // Runs pending fragment transactions on every check, so a screen committed
            // asynchronously can be found by its tag.
            activity.getFragmentManager().executePendingTransactions();
            DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            // A screen counts as shown only once its dialog exists and is showing, not as soon as
            // the fragment is added.
            return screen != null && screen.getDialog() != null && screen.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment screen, int id) {
        return ((TextView) screen.getDialog().findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment screen, int id) {
        screen.getDialog().findViewById(id).performClick();
    }

    private static String message(DialogFragment screen) {
        // Works only for screens whose dialog is an AlertDialog; for any other dialog the cast
        // fails.
        return shadowOf((AlertDialog) screen.getDialog()).getMessage().toString();
    }

    private void pressOk(AlertDialog alert) throws InterruptedException {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSdk.await(() -> true);
    }

    private int requests(String path) {
        // Counts the recorded requests for path, used to prove that a check made no request at
        // all.
        return server.getRequests(path).size();
    }

    @Test
    public void backupShowsTheServersTokenInFourGroups() throws Exception {
        String token = backUpToken();
        // The token must be 16 upper-case letters or digits; if it is not, the token itself is
        // printed as the failure message.
        assertTrue(token, token.matches("[A-Z0-9]{16}"));

        NPDataBackupDialog backup = NPDataBackupDialog.newInstance(null, token);
        backup.setResultListener(results::add);
        backup.showDialog(activity, NPDataBackupDialog.TAG);
        shown(NPDataBackupDialog.TAG);
        assertEquals("Back up game data", text(backup, R.id.title));
        // The expected display splits the 16 characters into four groups of four joined by spaces:
        // characters 0 to 3, 4 to 7, 8 to 11 and 12 to 15.
        assertEquals(String.join(" ", token.substring(0, 4), token.substring(4, 8), token.substring(8, 12), token.substring(12)),
                text(backup, R.id.mgToken));

        // closing reports the cancel of the backup screen
        click(backup, R.id.closeBtn);
        assertEquals(90104, results.get(0).errorCode);
        assertEquals(NXToyRequestType.DataBackup.getCode(), results.get(0).requestTag);
        // getDialog returns null once the screen has been dismissed.
        assertNull(backup.getDialog());
    }

    private String backUpToken() throws InterruptedException {
        List<NXToyResult> answers = new ArrayList<>();
        // The request is built from the current session and answered by the stub, and the answer
        // is cast to a backup result to read the token.
        NXToyRequest request = NXToyRequestFactory.createRequest(NXToyRequestType.DataBackup, NXToySessionManager.getInstance().getSession());
        request.setListener(answers::add);
        request.execAsync();
        // execAsync answers on another thread, so the test waits until the list is filled.
        TestSdk.await(() -> !answers.isEmpty());
        return ((NXToyDataBackupResult) answers.get(0)).result.mgToken;
    }

    /** Types the code in the restore screen's four fields and presses restore. */
    private void restore(DialogFragment screen, String code) {
        int[] fields = {R.id.dataRestoreInputCodeA, R.id.dataRestoreInputCodeB, R.id.dataRestoreInputCodeC, R.id.dataRestoreInputCodeD};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.getDialog().findViewById(fields[i])).setText(code.substring(Math.min(4 * i, code.length()), Math.min(4 * i + 4, code.length())));
        }
        click(screen, R.id.dataRestoreCodeLoginBtn);
    }

    @Test
    public void restoreRefusesAShortCodeRestoresABackedUpOneOnceAndReportsIt() throws Exception {
        String token = backUpToken();
        NPDataRestoreDialog screen = NPDataRestoreDialog.newInstance(null);
        screen.setResultListener(results::add);
        screen.showDialog(activity, NPDataRestoreDialog.TAG);
        shown(NPDataRestoreDialog.TAG);
        assertEquals("Restore game data", text(screen, R.id.title));

        // too short: refused here, with no request
        restore(screen, token.substring(0, 12).toLowerCase());
        // The refusal comes as a message screen whose arguments carry the error code.
        DialogFragment refused = shown("NXPDataBackupRestoreMessage");
        assertEquals(90103, refused.getArguments().getInt("errorCode"));
        assertEquals("Please enter the whole 16-character code.", message(refused));
        pressOk((AlertDialog) refused.getDialog());
        // No validate request was sent, which proves the length check ran on the device.
        assertEquals(0, requests("/sdk/migration/validate"));

        // typed in lower case, sent in upper case; checked, confirmed and restored
        restore(screen, token.toLowerCase());
        DialogFragment confirm = shown("NXPDataRestoreConfirm");
        assertEquals("The game data of this code will replace the game data on this device. Restore it?", message(confirm));
        pressOk((AlertDialog) confirm.getDialog());
        DialogFragment restored = shown("NXPDataBackupRestoreMessage");
        assertEquals("Your game data was restored.", message(restored));
        // The result is held back until the success message is dismissed.
        assertTrue(results.isEmpty());
        pressOk((AlertDialog) restored.getDialog());
        assertEquals(0, results.get(0).errorCode);
        assertEquals(NXToyRequestType.DataRestore.getCode(), results.get(0).requestTag);
        // The restore screen closes after a successful restore.
        assertNull(screen.getDialog());
        // The body of the last request holds the token in upper case, the same form the backup
        // returned, although it was typed in lower case.
        assertEquals(token, server.getRequests().get(server.getRequests().size() - 1).json().get("mgToken").getAsString());

        // the code is used up: the server's text, and the screen stays for another code
        NPDataRestoreDialog again = NPDataRestoreDialog.newInstance("Restore");
        again.showDialog(activity, NPDataRestoreDialog.TAG);
        shown(NPDataRestoreDialog.TAG);
        restore(again, token);
        DialogFragment used = shown("NXPDataBackupRestoreMessage");
        assertEquals("This code is not valid or has already been used.", message(used));
        pressOk((AlertDialog) used.getDialog());
        // After the server refuses the code, the screen stays showing for another try.
        assertTrue(again.getDialog().isShowing());
        assertEquals(1, results.size());
    }

    /** Opens the purchase check, picks the birth month and says it is right. */
    private NPSettlementFundDialog checkPurchase(int year, int month) throws InterruptedException {
        // Item name and price, where the name appears in the confirm and consent texts.
        NPSettlementFundDialog check = NPSettlementFundDialog.newInsatnce("Gem Pack", "¥480");
        check.setResultListener(results::add);
        check.showDialog(activity, NPSettlementFundDialog.TAG);
        shown(NPSettlementFundDialog.TAG);
        click(check, R.id.etBirthDay);
        // Tapping the birth field opens a picker dialog with number pickers for year and month.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npdatepicker_year)).setValue(year);
        ((NumberPicker) picker.findViewById(R.id.npdatepicker_month)).setValue(month);
        pressOk(picker);
        // Pressing OK writes the picked year and month into the birth field in the screen's own
        // format.
        assertEquals(year + "年 " + month + "月", text(check, R.id.etBirthDay));
        click(check, R.id.btnConfirm);
        // Confirm first asks whether the birth month is right, and only agreeing moves on.
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("あなたは、" + year + "年" + month + "月生まれで間違いありませんか？", shadowOf(sure).getMessage().toString());
        pressOk(sure);
        return check;
    }

    /** Confirms the purchase in the purchase confirm screen. */
    private void confirmPurchase() throws InterruptedException {
        DialogFragment item = shown(NPSettlementFundConfirmDialog.TAG);
        assertEquals("商品: [Gem Pack]", text(item, R.id.tvItemName));
        click(item, R.id.btnConfirm);
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchaseCheckAsksAMinorForConsentAndLetsAnAdultConfirm() throws Exception {
        // Birth years are relative to the current year so the ages stay the same whenever the test
        // runs: year - 30 is an adult, while year - 19 and year - 10 are under 20.
        int year = LocalDate.now().getYear();

        // an adult goes straight to the purchase confirm; with no terms given, their places open nothing
        NPSettlementFundDialog adult = checkPurchase(year - 30, 3);
        // With no terms passed, tapping either term opens no full-screen web dialog.
        click(shown(NPSettlementFundConfirmDialog.TAG), R.id.tvFirstTerm);
        click(shown(NPSettlementFundConfirmDialog.TAG), R.id.tvSecondTerm);
        assertNull(activity.getFragmentManager().findFragmentByTag("NPWebDialogFullScreen"));
        confirmPurchase();
        assertEquals(0, results.get(0).errorCode);
        // The age check reports under the GetPolicy request tag.
        assertEquals(NXToyRequestType.GetPolicy.getCode(), results.get(0).requestTag);
        assertNull(adult.getDialog());

        // a 19-year-old (under 20) is asked for a guardian's consent: yes leads to the purchase confirm
        NPSettlementFundDialog minor = checkPurchase(year - 19, 11);
        DialogFragment consent = shown(NPSettlementFundConfirmDialog.TAG);
        assertEquals("20歳未満の方が、[Gem Pack] を購入するためには、保護者（親権者）の同意が必要です。\n[Gem Pack] 購入について保護者の同意を得ましたか？",
                text(consent, R.id.tvDesc));
        click(consent, R.id.btnYes);
        confirmPurchase();
        // Index 1 holds the minor's outcome, after the adult's at index 0.
        assertEquals(0, results.get(1).errorCode);
        assertNull(minor.getDialog());

        // no consent
        checkPurchase(year - 10, 4);
        // The third buyer is also under 20, and answering No reports error 10103.
        click(shown(NPSettlementFundConfirmDialog.TAG), R.id.btnNo);
        assertEquals(10103, results.get(2).errorCode);
        assertEquals(NXToyRequestType.GetPolicy.getCode(), results.get(2).requestTag);
    }

    @Test
    public void purchaseCheckReportsCancelAndShowsAFailedCheck() throws Exception {
        NPSettlementFundDialog check = NPSettlementFundDialog.newInsatnce("Gem Pack", "¥480");
        check.setResultListener(results::add);
        check.showDialog(activity, NPSettlementFundDialog.TAG);
        shown(NPSettlementFundDialog.TAG);
        assertEquals("未成年者が[Gem Pack]を購入するには保護者（親権者）の同意が必要です。\n年齢認証のため、あなたの生年月をご入力ください。",
                text(check, R.id.tvDesc));
        // nothing picked: confirm does nothing
        click(check, R.id.btnConfirm);
        // With no birth month picked, Confirm sends no validate request.
        assertEquals(0, requests("/sdk/policy/validate"));
        click(check, R.id.closeBtn);
        // Closing the screen reports 10102 under the GetPolicy tag.
        assertEquals(10102, results.get(0).errorCode);
        assertEquals(NXToyRequestType.GetPolicy.getCode(), results.get(0).requestTag);

        // closing the purchase confirm cancels too
        checkPurchase(1990, 5);
        click(shown(NPSettlementFundConfirmDialog.TAG), R.id.closeBtn);
        assertEquals(10102, results.get(1).errorCode);

        // a failed check shows the server's text and leaves the screen for another try
        server.route("/sdk/policy/validate", request -> {
            throw new StubPlatformServer.Failure(503, "checks are resting");
        });
        NPSettlementFundDialog failed = checkPurchase(1990, 5);
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("checks are resting", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.getDialog().isShowing());
        // The failure adds no result, so the count stays at the two cancels reported before.
        assertEquals(2, results.size());
    }

    private void install(String packageName) {
        // Registers an app that handles a text/plain send aimed at its own package, which is how
        // the targets checked by package are found.
        install(packageName, new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(packageName));
    }

    private void install(String packageName, Intent handled) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        // The package manager shadow resolves exactly this intent to the fake activity; other
        // intents still resolve to nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handled, info);
    }

    @Test
    public void eachShareTargetStartsItsAppOrItsStorePage() throws Exception {
        // with no messaging or mail app, SMS and e-mail start nothing and report nothing
        NPShareDialog none = NPShareDialog.newInstance("Example Quest", "Join my guild!", "https://game.example/invite");
        none.setResultListener(results::add);
        none.showDialog(activity, "none");
        click(shown("none"), R.id.npshare_sms_btn);
        click(none, R.id.npshare_email_btn);
        // No activity was started and no result was reported.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(results.isEmpty());

        // SMS and e-mail are found through SENDTO with smsto: and mailto: addresses, so those two
        // intents are registered.
        install("messages", new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        install("mail", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        install("com.nhn.android.band");
        install("com.facebook.katana");
        // The shared text is the title in brackets, then the message, then the link, each on its
        // own line.
        String text = "[Example Quest]\nJoin my guild!\nhttps://game.example/invite";
        // band, line, twitter, facebook, sms, e-mail: the action and address (or app) each starts
        String[][] expected = {
                {Intent.ACTION_SEND, "com.nhn.android.band"},
                {Intent.ACTION_VIEW, "market://details?id=jp.naver.line.android"},
                {Intent.ACTION_VIEW, "market://details?id=com.twitter.android"},
                {Intent.ACTION_SEND, "com.facebook.katana"},
                {Intent.ACTION_SENDTO, "smsto:"},
                {Intent.ACTION_SENDTO, "mailto:"}};
        // The buttons follow the order of expected, and each share's shareAppNo must equal its
        // index.
        int[] buttons = {R.id.npshare_band_btn, R.id.npshare_line_btn, R.id.npshare_twitter_btn,
                R.id.npshare_facebook_btn, R.id.npshare_sms_btn, R.id.npshare_email_btn};
        for (int i = 0; i < buttons.length; i++) {
            // A new screen for each target under its own tag, so every click lands on a screen
            // that is showing.
            NPShareDialog share = NPShareDialog.newInstance("Example Quest", "Join my guild!", "https://game.example/invite");
            share.setResultListener(results::add);
            share.showDialog(activity, "share" + i);
            shown("share" + i);
            assertEquals("Share", text(share, R.id.npshare_title));
            click(share, buttons[i]);

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i][0], started.getAction());
            // SEND starts are checked by their package and the others by their data address; two
            // targets are not installed and open a store page through VIEW.
            String where = Intent.ACTION_SEND.equals(started.getAction()) ? started.getPackage() : started.getDataString();
            assertEquals(expected[i][1], where);
            if (!Intent.ACTION_VIEW.equals(started.getAction())) {
                // VIEW starts carry no text, and the SMS start at index 4 puts the text under
                // sms_body instead of EXTRA_TEXT.
                assertEquals(text, started.getStringExtra(i == 4 ? "sms_body" : Intent.EXTRA_TEXT));
            }
            // Results index i is this share's result, since the empty SMS and e-mail clicks
            // earlier reported nothing.
            assertEquals(i, ((NXToyShareResult) results.get(i)).result.shareAppNo);
            assertEquals(0, results.get(i).errorCode);
        }
        // the e-mail screen stays open after its share
        DialogFragment email = (DialogFragment) activity.getFragmentManager().findFragmentByTag("share5");
        int[] names = {R.id.npshare_band, R.id.npshare_line, R.id.npshare_twitter, R.id.npshare_facebook, R.id.npshare_sms, R.id.npshare_email};
        List<String> labels = new ArrayList<>();
        for (int name : names) {
            labels.add(text(email, name));
        }
        // Labels of all six targets, in button order.
        assertEquals(List.of("BAND", "LINE", "Twitter", "Facebook", "SMS", "E-mail"), labels);
    }
}
