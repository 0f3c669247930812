/*
 * Robolectric tests of the push-policy calls and of the push setting screen, run against a stub
 * platform server that setUp starts and tearDown stops. Answers from getPolicy, setPolicy and the
 * screen all go into one results list, and next reads them in arrival order through the taken
 * index, so each assertion consumes one answer. The push service version is read from the
 * application's metadata by NXPPush.initialize, which is why setPushVersion calls initialize again
 * after writing it. The screen tests drive the dialog's views and alerts through Robolectric
 * shadows, then check the requests the stub recorded and the preference values.
 */
package kr.co.callalin.npaccount.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.push.result.NXToyPushPolicyResult;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NXPPushSettingTest {
    /**
     * Line-1 number given to the telephony shadow; the validate request must carry exactly this
     * value as its phone parameter.
     */
    private static final String PHONE = "01012345678";

    private StubPlatformServer server;
    private Application app;
    private NXToyCommonPreferenceController preferences;
    /**
     * Every answer handed to a listener lands here, and taken counts how many the test has already
     * read, so results.size() > taken means an unread answer is waiting.
     */
    private final List<NXToyResult> results = new ArrayList<>();
    private int taken;

    @Before
    public void setUp() throws Exception {
        // Starts the stub server and the SDK together; the returned server records requests until
        // it is stopped after each test.
        server = TestSdk.startServerAndSdk();
        app = RuntimeEnvironment.getApplication();
        preferences = NXToyCommonPreferenceController.getInstance();
        // Binds push to this test's application before any policy call.
        NXPPush.initialize(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NXToyPushPolicyResult nextPolicy() throws InterruptedException {
        // The cast is unchecked, so an answer that is not a policy result fails the test with a
        // ClassCastException.
        return (NXToyPushPolicyResult) next();
    }

    /** The next answer not yet taken (version 1 answers at once, version 2 later). */
    private NXToyResult next() throws InterruptedException {
        TestSdk.await(() -> results.size() > taken);
        // The post-increment returns the unread answer and marks it read, so two calls in a row
        // return two different answers.
        return results.get(taken++);
    }

    private List<JsonObject> sent(String path) {
        // Parsed JSON bodies of the requests the stub recorded for path, which assertions index by
        // position.
        return server.getRequests(path).stream().map(StubPlatformServer.Request::json).toList();
    }

    private void setPushVersion(int version) {
        // The version is read from the installed package's application metadata, so the test
        // writes it into the mutable package info that the package manager shadow exposes.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putInt("com.callalin.platform.push.version", version);
        // Initializes again so that the value just written is read.
        NXPPush.initialize(app);
    }

    @Test
    public void versionOneKeepsThePolicyOnTheDevice() throws Exception {
        // Version 1 keeps the policy in local preferences only.
        setPushVersion(1);
        NXPPush.getPolicy(app, results::add);
        NXToyPushPolicyResult first = nextPolicy();
        assertEquals(0, first.errorCode);
        // With nothing stored yet, the first answer reports push as off.
        assertFalse(first.result.push);

        NXPPush.setPolicy(app, new NXPPushPolicies(true), results::add);
        assertTrue(nextPolicy().result.push);
        NXPPush.getPolicy(app, results::add);
        assertTrue(nextPolicy().result.push);
        // The stored policy is a JSON string, checked here for the push field that the previous
        // setPolicy wrote.
        assertTrue(preferences.getPushPolicies().contains("\"push\":true"));
        // Gives any stray request time to arrive before the test checks that neither version 2
        // endpoint was called.
        Thread.sleep(100);
        assertTrue(sent("/push/v2/policy/get").isEmpty());
        assertTrue(sent("/push/v2/policy/set").isEmpty());
    }

    @Test
    public void versionTwoKeepsThePolicyOnThePushServerPerDevice() throws Exception {
        // No version is written here, so the test runs on the metadata the SDK starts with, and
        // the assertions below expect the version 2 server path; the token registered here must
        // come back as pushKey.
        NXPPush.registerPush(app, "token-1");
        NXPPush.setPolicy(app, new NXPPushPolicies(true), results::add);
        NXToyPushPolicyResult set = nextPolicy();
        assertEquals(0, set.errorCode);
        assertTrue(set.result.push);
        JsonObject body = sent("/push/v2/policy/set").get(0);
        // The policy is keyed by the device's UUID, which the test swaps further down to show that
        // each device is stored separately.
        assertEquals(preferences.getUUID(), body.get("uuid").getAsString());
        assertEquals("token-1", body.get("pushKey").getAsString());
        assertTrue(body.getAsJsonObject("policies").get("push").getAsBoolean());

        // The answer is what the server holds, and the preference keeps what it last confirmed.
        preferences.setPushPolicies("");
        // The preference was just cleared, so a true answer can only come from the server, and the
        // answer writes the policy back into the preference.
        NXPPush.getPolicy(app, results::add);
        assertTrue(nextPolicy().result.push);
        assertTrue(preferences.getPushPolicies().contains("\"push\":true"));

        // Another device has its own policy (off until set).
        String uuid = preferences.getUUID();
        // The stub holds no policy for this UUID, so push reads as off; the real UUID is restored
        // right after so the failure check runs on the real device.
        preferences.setUUID("other-device");
        NXPPush.getPolicy(app, results::add);
        assertFalse(nextPolicy().result.push);
        preferences.setUUID(uuid);

        // A failed call changes nothing kept.
        String kept = preferences.getPushPolicies();
        // With the server stopped the set request gets no answer; next is used instead of
        // nextPolicy so the failed answer is not cast.
        server.stop();
        NXPPush.setPolicy(app, new NXPPushPolicies(true), results::add);
        assertNotEquals(0, next().errorCode);
        assertEquals(kept, preferences.getPushPolicies());
    }

    /**
     * Opens the screen and waits twice: first for the fragment to be added under its tag, then for
     * the push layout to become visible, which marks the screen as loaded.
     */
    private NPPushSettingDialog openScreen(Activity activity, NXPPushMenuOption option) throws Exception {
        NXPPush.showPushSettingDialog(activity, option, results::add);
        TestSdk.await(() -> activity.getFragmentManager().findFragmentByTag(NPPushSettingDialog.TAG) != null);
        NPPushSettingDialog screen = (NPPushSettingDialog) activity.getFragmentManager().findFragmentByTag(NPPushSettingDialog.TAG);
        TestSdk.await(() -> screen.getDialog().findViewById(R.id.pushset_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void close(Activity activity) throws InterruptedException {
        ((NPPushSettingDialog) activity.getFragmentManager().findFragmentByTag(NPPushSettingDialog.TAG)).dismiss();
        TestSdk.await(() -> activity.getFragmentManager().findFragmentByTag(NPPushSettingDialog.TAG) == null);
    }

    private static int imageOf(Dialog dialog, int id) {
        // Reads which drawable resource the image view was created from; in these tests a toggle
        // shows check_t when on and check_n when off.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for a new alert and returns the text it shows. */
    private String nextAlertText(AlertDialog before) throws InterruptedException {
        // The latest alert stays the same object until a new one is shown, so the wait compares it
        // with the alert seen before the action; passing null accepts the first alert of the test.
        TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(alert).getView();
        // Some alerts show a custom TextView instead of a message, so the text is read from
        // whichever one is present.
        return view instanceof TextView ? ((TextView) view).getText().toString() : String.valueOf(shadowOf(alert).getMessage());
    }

    private void confirm() throws InterruptedException {
        // Presses the latest alert's positive button; the toggle's result is reported only after
        // this confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSdk.await(() -> true);
    }

    @Test
    public void menuOpensTheScreenAndTheToggleSendsOnAndOffWithTheServersDate() throws Exception {
        // Country KR with an empty client ID makes a service in Korea that is not global; the stub
        // answers the on and off calls with fixed server times.
        preferences.setCountry("KR");
        preferences.setClientID("");
        preferences.setServiceTitle("Example Game");
        server.route("/sdk/push/on", request -> Map.of("createdAt", "20240101200000"));
        server.route("/sdk/push/off", request -> Map.of("createdAt", "20240305010000"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The menu option supplies the title and the push row text that are asserted next.
        NPPushSettingDialog screen = openScreen(activity, new NXPPushMenuOption("Settings", "Push", null));
        Dialog dialog = screen.getDialog();
        assertEquals("Settings", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Push", ((TextView) dialog.findViewById(R.id.push_set_text)).getText().toString());
        assertEquals(R.drawable.check_n, imageOf(dialog, R.id.push_set_on_off));
        // Not a global service: no phone row and no policy asked.
        assertEquals(View.GONE, dialog.findViewById(R.id.phoneset_layout).getVisibility());
        assertTrue(sent("/sdk/policy/get").isEmpty());

        // On: the server's UTC time plus 9 hours, as a date in Korea; the caller hears once confirmed.
        dialog.findViewById(R.id.push_set_on_off).performClick();
        // The on time is 20:00 UTC, and adding nine hours crosses midnight, so the alert shows the
        // day after the server's own day.
        assertEquals("[Example Game] 2024-01-02\nYou will receive push notifications.", nextAlertText(null));
        assertTrue(results.isEmpty());
        confirm();
        assertEquals(NXToyRequestType.OnPush.getCode(), results.get(0).requestTag);
        assertEquals(R.drawable.check_t, imageOf(dialog, R.id.push_set_on_off));
        // After confirming, the preferences store 1 as the push agreement.
        assertEquals(1, preferences.getPushAgree());

        // The next tap turns it off.
        AlertDialog onAlert = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.push_set_on_off).performClick();
        // The off time is 01:00 UTC, so nine hours later is still the same day.
        assertEquals("[Example Game] 2024-03-05\nYou will no longer receive push notifications.", nextAlertText(onAlert));
        confirm();
        assertEquals(NXToyRequestType.OffPush.getCode(), results.get(1).requestTag);
        assertEquals(R.drawable.check_n, imageOf(dialog, R.id.push_set_on_off));
        assertEquals(1, sent("/sdk/push/on").size());
        assertEquals(1, sent("/sdk/push/off").size());

        // Reopened, the screen shows what the server last confirmed; outside Korea without a date.
        close(activity);
        // Switching the country before reopening makes the alert drop the date.
        preferences.setCountry("US");
        AlertDialog offAlert = ShadowAlertDialog.getLatestAlertDialog();
        // This is a new screen instance, and its toggle starts from the off state that was
        // confirmed last.
        dialog = openScreen(activity, null).getDialog();
        assertEquals(R.drawable.check_n, imageOf(dialog, R.id.push_set_on_off));
        dialog.findViewById(R.id.push_set_on_off).performClick();
        assertEquals("[Example Game]\nYou will receive push notifications.", nextAlertText(offAlert));
    }

    @Test
    public void phoneRowAppearsOnlyForAGlobalServiceInKoreaAndFollowsTheValidateAnswer() throws Exception {
        // The phone row needs the device's number, which is read through the telephony service and
        // therefore needs READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Global, but outside Korea: no phone row.
        preferences.setCountry("JP");
        assertEquals(View.GONE, openScreen(activity, null).getDialog().findViewById(R.id.phoneset_layout).getVisibility());
        assertTrue(sent("/sdk/policy/get").isEmpty());
        close(activity);

        // Global in Korea: the terms hold 2505, the number is not agreed yet (2505).
        preferences.setCountry("KR");
        Dialog dialog = openScreen(activity, null).getDialog();
        // The row appears only after the validate answer, so the test waits for it separately from
        // openScreen.
        TestSdk.await(() -> dialog.findViewById(R.id.phoneset_layout).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.check_n, imageOf(dialog, R.id.phone_set_on_off));
        JsonObject validate = sent("/sdk/policy/validate").get(0);
        assertEquals(PHONE, validate.getAsJsonObject("params").get("phone").getAsString());
        assertEquals("get", validate.getAsJsonObject("params").get("method").getAsString());

        // Agreeing goes through the consignment popup, then a put; a change locks it for 24 hours.
        dialog.findViewById(R.id.phone_set_on_off).performClick();
        TestSdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog consignment = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the consignment popup sends the put request and then shows the success alert.
        consignment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You allowed collecting your phone number.", nextAlertText(consignment));
        assertEquals("put", sent("/sdk/policy/validate").get(1).getAsJsonObject("params").get("method").getAsString());
        assertEquals(R.drawable.check_t, imageOf(dialog, R.id.phone_set_on_off));
        confirm();
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        // A second tap inside the lock period sends nothing: the alert says the setting can be
        // changed later, and the validate count stays at two.
        dialog.findViewById(R.id.phone_set_on_off).performClick();
        assertTrue(nextAlertText(success).startsWith("You allowed collecting your phone number. It can be changed again"));
        assertEquals(2, sent("/sdk/policy/validate").size());
        close(activity);

        // Reopened, the server says agreed (2501).
        Dialog agreed = openScreen(activity, null).getDialog();
        TestSdk.await(() -> agreed.findViewById(R.id.phoneset_layout).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.check_t, imageOf(agreed, R.id.phone_set_on_off));
        close(activity);

        // A failed check shows the push row only, with a notice.
        server.route("/sdk/policy/validate", request -> {
            throw new StubPlatformServer.Failure(StubPlatformServer.ERROR_BAD_REQUEST, "down");
        });
        Dialog failed = openScreen(activity, null).getDialog();
        assertEquals(View.GONE, failed.findViewById(R.id.phoneset_layout).getVisibility());
        assertEquals("The setting could not be read or changed. Please try again later.", ShadowToast.getTextOfLatestToast());
        close(activity);

        // Not a global service: no phone row even in Korea.
        preferences.setClientID("");
        // The policy get count is taken before opening so the test can show that opening adds no
        // request.
        int policyRequests = sent("/sdk/policy/get").size();
        Dialog local = openScreen(activity, null).getDialog();
        assertEquals(View.GONE, local.findViewById(R.id.phoneset_layout).getVisibility());
        assertEquals(policyRequests, sent("/sdk/policy/get").size());
    }
}
