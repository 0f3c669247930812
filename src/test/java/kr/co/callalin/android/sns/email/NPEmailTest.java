/*
 * UI-level Robolectric tests of NPEmail. Each test opens the e-mail screens as dialog fragments on
 * a fresh activity, types into their fields and presses buttons, while StubPlatformServer answers
 * the /sdk/email/ calls. Answers come back through an NPAuthListener as code, text and Bundle
 * triples collected in a list, and next() waits for them and takes them one at a time. The codes
 * checked include 0 for success, 90200 when not connected, 90201 for a closed screen and 1203 for
 * an unknown address in the npsn query. login() walks the address screen and then either sign-up
 * or login.
 */
package kr.co.callalin.android.sns.email;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginCheckDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailResetPasswordDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailResetPasswordSuccessDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailSignUpDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailWebDialog;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.toy.api.result.NXToyLoginResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NPEmailTest {
    private static final String ADDRESS = "player@example.com";
    private static final String PASSWORD = "secret1";

    private StubPlatformServer server;
    private Activity activity;
    private NPEmail email;
    /**
     * Every listener answer in arrival order; taken counts how many next() has handed out, so each
     * answer is consumed once.
     */
    private final List<Object[]> results = new ArrayList<>();
    private int taken;
    /**
     * Stores each answer as code, text and data for next() to pick up.
     */
    private final NPAuthListener listener = (code, text, data) -> results.add(new Object[]{code, text, data});

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new NPEmail per test, whose screens the helpers look up on this activity's fragment
        // manager.
        email = new NPEmail(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The shown screen of that class, once it is up. */
    private <T extends DialogFragment> T screen(Class<T> type) throws InterruptedException {
        // Polls while running the main looper, since screens appear only after server answers or
        // posted transactions.
        TestSdk.await(() -> find(type) != null);
        return find(type);
    }

    private <T extends DialogFragment> T find(Class<T> type) {
        // Runs pending fragment transactions first, so a dialog just committed is visible to the
        // search.
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // A fragment counts only once it is added and its dialog is showing, so a dismissed or
            // not-yet-shown instance of the class is skipped.
            if (type.isInstance(fragment) && fragment.isAdded() && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static <V extends View> V view(DialogFragment screen, int id) {
        return screen.getDialog().findViewById(id);
    }

    private static void typeAndPress(DialogFragment screen, int field, String text, int button) {
        ((NXEditText) view(screen, field)).setText(text);
        view(screen, button).performClick();
    }

    private Object[] next() throws InterruptedException {
        // Waits, running the main looper, until an answer beyond the taken count exists, then
        // returns it and advances the count; after 10 seconds the test fails.
        TestSdk.await(() -> results.size() > taken);
        return results.get(taken++);
    }

    private int emailRequests() {
        // Counts only the e-mail API calls the server saw, so tests can prove whether a screen
        // contacted the server.
        return (int) server.getRequests().stream().filter(r -> r.path.startsWith("/sdk/email/")).count();
    }

    /** Logs in through the screens: the address, then the password on sign-up or login. */
    private Object[] login(String password) throws InterruptedException {
        email.login(activity, listener);
        typeAndPress(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput, ADDRESS, R.id.btContinue);
        // The server's answer to the address check decides which screen follows: sign-up for an
        // unknown address, login for a known one.
        TestSdk.await(() -> find(NPEmailSignUpDialog.class) != null || find(NPEmailLoginDialog.class) != null);
        if (find(NPEmailSignUpDialog.class) != null) {
            typeAndPress(find(NPEmailSignUpDialog.class), R.id.etPasswordInput, password, R.id.btSignUp);
        } else {
            typeAndPress(find(NPEmailLoginDialog.class), R.id.etPasswordInput, password, R.id.btLogin);
        }
        return next();
    }

    /**
     * The session travels as JSON text in the result Bundle under KEY_TOY_SESSION and is parsed
     * back here.
     */
    private static NXToySession session(Object[] result) {
        return NXJsonUtil.fromObject(((Bundle) result[2]).getString(NPEmail.KEY_TOY_SESSION), NXToySession.class);
    }

    @Test
    public void unregisteredAddressSignsUpRegisteredOneLogsInAndLogoutDisconnects() throws Exception {
        email.isConnect(activity, listener);
        assertEquals(90200, next()[0]);

        email.login(activity, listener);
        typeAndPress(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput, ADDRESS, R.id.btContinue);
        NPEmailSignUpDialog signUp = screen(NPEmailSignUpDialog.class);
        // The terms link opens an in-app web dialog on a URL ending /term/3, with the x-toy-locale
        // header set to en-US from the en_US default.
        view(signUp, R.id.tvTermsPolicy).performClick();
        NPEmailWebDialog terms = screen(NPEmailWebDialog.class);
        ShadowWebView web = shadowOf((WebView) view(terms, R.id.npcommon_webview));
        assertTrue(web.getLastLoadedUrl().endsWith("/term/3"));
        assertEquals("en-US", web.getLastAdditionalHttpHeaders().get("x-toy-locale"));
        // A loaded page with history shows the Back button, which steps back.
        web.setCanGoBack(true);
        // Robolectric's web view loads nothing, so the test calls onPageFinished itself to make
        // the dialog re-check whether it can go back.
        web.getWebViewClient().onPageFinished((WebView) view(terms, R.id.npcommon_webview), web.getLastLoadedUrl());
        view(terms, R.id.btnBack).performClick();
        assertEquals(1, web.getGoBackInvocations());
        // A followed link is loaded once, by the dialog, with the header.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) view(terms, R.id.npcommon_webview), "https://terms.example/4"));
        assertEquals("en-US", web.getLastAdditionalHttpHeaders().get("x-toy-locale"));
        view(terms, R.id.btnClose).performClick();
        // A five-character password is refused on the screen with the length warning, and the
        // count stays at the single isRegistered call.
        typeAndPress(signUp, R.id.etPasswordInput, "short", R.id.btSignUp);
        assertEquals(activity.getString(R.string.np_email_login_password_length_warning_msg), ((TextView) view(signUp, R.id.tvMessageArea)).getText().toString());
        assertEquals(1, emailRequests());
        typeAndPress(signUp, R.id.etPasswordInput, PASSWORD, R.id.btSignUp);
        Object[] signedUp = next();
        // Sign-up logs in at once: code 0, a session with a positive npsn, and isNewUser 1 in the
        // result JSON under KEY_TOY_RESULT.
        assertEquals(0, signedUp[0]);
        NXToySession first = session(signedUp);
        assertTrue(first.getNpsn() > 0);
        assertEquals(1, NXJsonUtil.fromObject(((Bundle) signedUp[2]).getString(NPEmail.KEY_TOY_RESULT), NXToyLoginResult.class).result.isNewUser);

        // Logging in again reaches the same account, with the same npsn, but gets a new token. The
        // server saw exactly these four calls in this order.
        Object[] loggedIn = login(PASSWORD);
        assertEquals(0, loggedIn[0]);
        assertEquals(first.getNpsn(), session(loggedIn).getNpsn());
        assertNotEquals(first.getNptoken(), session(loggedIn).getNptoken());
        assertEquals(List.of("/sdk/email/isRegistered", "/sdk/email/signUp", "/sdk/email/isRegistered", "/sdk/email/login"),
                server.getRequests().stream().map(r -> r.path).toList());

        // isConnect answers 0 while a session is held and goes back to 90200 after logout.
        email.isConnect(activity, listener);
        assertEquals(0, next()[0]);
        email.logout(activity, listener);
        assertEquals(0, next()[0]);
        email.isConnect(activity, listener);
        assertEquals(90200, next()[0]);
    }

    @Test
    public void wrongPasswordAsksToCheckItAndKeepsTheLoginScreen() throws Exception {
        // The first login creates the account, so the next pass through the address screen leads
        // to the login screen.
        login(PASSWORD);
        email.login(activity, listener);
        typeAndPress(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput, ADDRESS, R.id.btContinue);
        NPEmailLoginDialog login = screen(NPEmailLoginDialog.class);
        typeAndPress(login, R.id.etPasswordInput, "wrong-password", R.id.btLogin);
        // A rejected password shows the check-password message and keeps the same dialog instance
        // on screen. No listener answer arrives beyond the first login's.
        TestSdk.await(() -> view(login, R.id.tvMessageArea).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.np_email_login_check_password_msg), ((TextView) view(login, R.id.tvMessageArea)).getText().toString());
        assertSame(login, find(NPEmailLoginDialog.class));
        assertEquals(1, results.size());

        // back returns to the address screen with the address kept
        login.onBackPressed();
        assertEquals(ADDRESS, ((NXEditText) view(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput)).getText());
    }

    @Test
    public void malformedAddressIsRefusedBeforeAnyRequest() throws Exception {
        email.login(activity, listener);
        NPEmailLoginCheckDialog check = screen(NPEmailLoginCheckDialog.class);
        // An address without @ shows the message area at once.
        typeAndPress(check, R.id.etEmailInput, "player.example.com", R.id.btContinue);
        assertEquals(View.VISIBLE, view(check, R.id.tvMessageArea).getVisibility());
        // A 40-character local part is refused too. The short sleep gives any request time to
        // start, yet the count must stay 0 with the same screen up.
        typeAndPress(check, R.id.etEmailInput, "a".repeat(40) + "@example.com", R.id.btContinue);
        Thread.sleep(200);
        assertEquals(0, emailRequests());
        assertSame(check, find(NPEmailLoginCheckDialog.class));

        // Closing the address screen cancels with 90201 and still hands back a result JSON under
        // KEY_TOY_RESULT.
        view(check, R.id.closeBtn).performClick();
        Object[] cancelled = next();
        assertEquals(90201, cancelled[0]);
        assertNotNull(((Bundle) cancelled[2]).getString(NPEmail.KEY_TOY_RESULT));
    }

    @Test
    public void resetSendsItsRequestAndShowsTheSuccessScreen() throws Exception {
        login(PASSWORD);
        email.login(activity, listener);
        typeAndPress(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput, ADDRESS, R.id.btContinue);
        // The forgot link opens the reset form, prefilled with the address from the login screen.
        view(screen(NPEmailLoginDialog.class), R.id.forgot_btn).performClick();
        NPEmailResetPasswordDialog reset = screen(NPEmailResetPasswordDialog.class);
        assertEquals(ADDRESS, ((NXEditText) view(reset, R.id.etEmailInput)).getText());

        // an address the server does not know: its message, and the form stays
        typeAndPress(reset, R.id.etEmailInput, "nobody@example.com", R.id.btResetPasswd);
        // The failure appears as a toast, so the test polls until one exists.
        TestSdk.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account is registered with this e-mail address.", ShadowToast.getTextOfLatestToast());
        assertSame(reset, find(NPEmailResetPasswordDialog.class));

        typeAndPress(reset, R.id.etEmailInput, ADDRESS, R.id.btResetPasswd);
        // A known address leads to the success screen, whose message includes the address, after a
        // resetPassword call.
        NPEmailResetPasswordSuccessDialog success = screen(NPEmailResetPasswordSuccessDialog.class);
        assertTrue(((TextView) view(success, R.id.tvMessageArea)).getText().toString().contains(ADDRESS));
        assertEquals("/sdk/email/resetPassword", server.getRequests().get(server.getRequests().size() - 1).path);

        // Going back returns to the login screen, where the unchanged password still logs in.
        view(success, R.id.btGoBack).performClick();
        typeAndPress(screen(NPEmailLoginDialog.class), R.id.etPasswordInput, PASSWORD, R.id.btLogin);
        assertEquals(0, next()[0]);
    }

    @Test
    public void npsnQueryAnswersTheAccountsNpsnOrNotFound() throws Exception {
        // Creates the account first and keeps its npsn for comparison.
        long npsn = session(login(PASSWORD)).getNpsn();

        // queryNpsn walks the same address and login screens but answers with the npsn in the
        // result, after a call to /sdk/email/npsn.
        email.queryNpsn(activity, listener);
        typeAndPress(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput, ADDRESS, R.id.btContinue);
        typeAndPress(screen(NPEmailLoginDialog.class), R.id.etPasswordInput, PASSWORD, R.id.btLogin);
        Object[] found = next();
        assertEquals(0, found[0]);
        assertEquals(npsn, NXJsonUtil.fromObject(((Bundle) found[2]).getString(NPEmail.KEY_TOY_RESULT), NXToyLoginResult.class).result.npSN);
        assertEquals("/sdk/email/npsn", server.getRequests().get(server.getRequests().size() - 1).path);

        // For an unknown address the query ends with 1203 straight after the address screen and,
        // unlike login, never offers sign-up.
        email.queryNpsn(activity, listener);
        typeAndPress(screen(NPEmailLoginCheckDialog.class), R.id.etEmailInput, "nobody@example.com", R.id.btContinue);
        Object[] notFound = next();
        assertEquals(1203, notFound[0]);
        assertNull(find(NPEmailSignUpDialog.class));
    }

    @Test
    public void userInfoAnswersTheLoggedInAccount() throws Exception {
        // getUserInfo works from the session JSON placed in extraData, here the one from the fresh
        // login.
        email.extraData = ((Bundle) login(PASSWORD)[2]).getString(NPEmail.KEY_TOY_SESSION);
        email.getUserInfo(activity, listener);
        Object[] info = next();
        assertEquals(0, info[0]);
        // The Bundle carries the address under KEY_EMAIL and an account id under KEY_ID.
        assertEquals(ADDRESS, ((Bundle) info[2]).getString("KEY_EMAIL"));
        assertNotNull(((Bundle) info[2]).getString("KEY_ID"));

        // a session from before the latest login no longer counts
        login(PASSWORD);
        // extraData still holds the first session, so the server answers ERROR_NOT_LOGGED_IN and
        // the Bundle comes back empty.
        email.getUserInfo(activity, listener);
        Object[] stale = next();
        assertEquals(StubPlatformServer.ERROR_NOT_LOGGED_IN, stale[0]);
        assertTrue(((Bundle) stale[2]).isEmpty());
    }
}
