/*
 * Robolectric tests drive NPGoogleSignIn through a real host activity: login starts an activity
 * for result, and the host's onActivityResult hands the outcome to NPActivityResultManager, which
 * passes it on until the listener answers. Each listener answer is recorded in results as a code,
 * text and data triple, so the tests read outcomes by position. The signed-in account and the Play
 * services availability that a test sets through static setters are reset after each test, so one
 * test's setting cannot change the next test's outcome.
 */
package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NPGoogleSignInTest {
    /**
     * The account reported on a successful sign-in. Its id and email are the values the tests
     * expect under KEY_ID and KEY_EMAIL. It passes null where the profile test passes a picture
     * URI.
     */
    private static final GoogleSignInAccount ACCOUNT = new GoogleSignInAccount("1093", "player@example.com", "Player", null);

    /** A host activity forwarding results as a game must. */
    public static class HostActivity extends Activity {
        /**
         * Without this forwarding, the result of the sign-in activity would never reach
         * NPGoogleSignIn, and no listener answer would be recorded after receiveResult.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Built with setup() so the activity is resumed before login starts an activity for result on
     * it.
     */
    private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    /**
     * Answers in arrival order. signIn reads the newest answer, and call reads the first answer
     * after a saved count.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final NPAuthListener listener = (code, text, data) -> results.add(new Object[]{code, text, data});

    /**
     * These setters change static state shared beyond one test instance, so they are restored to
     * no account and SUCCESS.
     */
    @After
    public void tearDown() {
        GoogleSignInApi.setSignedInAccount(null);
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
    }

    /**
     * Runs one full login round. login must start an activity with RC_SIGN_IN, and receiveResult
     * feeds resultCode back through HostActivity at once. The newest entry of results is therefore
     * this round's answer. The data Intent is empty, so the outcome rests only on resultCode and
     * on the account set with setSignedInAccount.
     */
    private Object[] signIn(NPGoogleSignIn google, int resultCode) {
        google.login(activity, listener);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NPGoogleSignIn.RC_SIGN_IN, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        return results.get(results.size() - 1);
    }

    /**
     * For calls that answer through the main looper: posted work runs on idle, and exactly one new
     * answer must arrive. For example, with two answers recorded before the call, the answer
     * returned is results.get(2), and the size must become 3.
     */
    private Object[] call(Runnable call) {
        int count = results.size();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count + 1, results.size());
        return results.get(count);
    }

    @Test
    public void signInAnswersTheAccountOrTheCancel() {
        NPGoogleSignIn google = new NPGoogleSignIn(activity);
        // With an account set and RESULT_OK, the answer is code 0 and a Bundle with the account
        // fields and the SNS name "google".
        GoogleSignInApi.setSignedInAccount(ACCOUNT);
        Object[] signedIn = signIn(google, Activity.RESULT_OK);
        assertEquals(0, signedIn[0]);
        Bundle data = (Bundle) signedIn[2];
        assertEquals("1093", data.getString("KEY_ID"));
        assertEquals("player@example.com", data.getString("KEY_EMAIL"));
        assertEquals("google", data.getString("KEY_SNS_NAME"));

        // With no account, a cancelled result maps to the user-cancel code. RESULT_OK instead
        // yields SIGN_IN_REQUIRED as the code and no data Bundle.
        GoogleSignInApi.setSignedInAccount(null);
        assertEquals(NPGoogleSignIn.CODE_GOOGLEGAME_LOGIN_USER_CANCEL, signIn(google, Activity.RESULT_CANCELED)[0]);
        Object[] failed = signIn(google, Activity.RESULT_OK);
        assertEquals(GoogleSignInApi.SIGN_IN_REQUIRED, failed[0]);
        assertNull(failed[2]);
    }

    @Test
    public void profileAndLoginCheckFollowTheConnectionAndLogout() {
        NPGoogleSignIn google = new NPGoogleSignIn(activity);
        GoogleSignInApi.setSignedInAccount(new GoogleSignInAccount("1093", "player@example.com", "Player", Uri.parse("https://example.com/p.png")));
        // the client connects asynchronously: before that, no profile and no logout
        google.getUserInfo(activity, listener);
        assertEquals(NPGoogleSignIn.CODE_GOOGLE_NOT_CONNECTED, results.get(0)[0]);
        google.logout(activity, listener);
        assertEquals(NPGoogleSignIn.CODE_GOOGLE_NOT_CONNECTED, results.get(1)[0]);

        // Before this idle, both calls answered at once, without the looper. Once the connection
        // completes, getUserInfo, isConnect and logout answer through posted work, hence call.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(google.isConnected());
        Object[] profile = call(() -> google.getUserInfo(activity, listener));
        assertEquals(0, profile[0]);
        assertEquals("Player", ((Bundle) profile[2]).getString("KEY_PERSON_NAME"));
        assertEquals("https://example.com/p.png", ((Bundle) profile[2]).getString("KEY_PICTURE_URL"));
        assertEquals(0, call(() -> google.isConnect(activity, listener))[0]);

        // After logout the client counts as disconnected. isConnect reports not connected, and
        // getUserInfo fails with its own person-failure code rather than the not-connected code.
        assertEquals(0, call(() -> google.logout(activity, listener))[0]);
        assertEquals(NPGoogleSignIn.CODE_GOOGLE_NOT_CONNECTED, call(() -> google.isConnect(activity, listener))[0]);
        assertEquals(NPGoogleSignIn.CODE_GOOGLE_GET_PERSON_FAILED, call(() -> google.getUserInfo(activity, listener))[0]);
    }

    @Test
    public void isAvailableAnswersTheCodeAndOffersTheFixWhenAsked() {
        // With SUCCESS, no dialog appears even though showing one is allowed.
        assertEquals(ConnectionResult.SUCCESS, NPGoogleSignIn.isAvailable(activity, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // For a failure code the code is returned either way. Only the second argument decides
        // whether the error dialog is shown, which is checked after idling so any posted dialog
        // has appeared.
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        assertEquals(ConnectionResult.SERVICE_MISSING, NPGoogleSignIn.isAvailable(activity, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ConnectionResult.SERVICE_MISSING, NPGoogleSignIn.isAvailable(activity, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
