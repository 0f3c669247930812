/*
 * Tests NPAccount against the platform server that is started with the SDK before each test and
 * stopped after it. Asynchronous results land in a shared list, and next waits for the entry after
 * the count taken on entry, so each call's answer is read in order. The tests cover startup from
 * the manifest in the device locale, policy lookup, push agreement and runtime permission
 * requests.
 */
package kr.co.callalin.npaccount;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NPAccountTest {
    private StubPlatformServer server;
    private final List<NXToyResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the entry at the count taken on entry, waiting until it exists, so an earlier result
     * is never returned twice.
     */
    private NXToyResult next() throws InterruptedException {
        final int count = results.size();
        TestSdk.await(() -> results.size() > count);
        return results.get(count);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void startsFromTheManifestInTheDeviceLocale() throws Exception {
        // startSdk returns the same object as getInstance. Service id 2003 comes from the
        // manifest, and the login type is -1 at start.
        NPAccount account = TestSdk.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        assertSame(account, NPAccount.getInstance());
        assertEquals("2003", account.serviceID);
        assertTrue(account.isGlobal());
        assertEquals(-1, account.getLoginType());
        assertEquals(NXLocale.LOCALE.KO_KR, account.getLocale());
        assertEquals(NXLocale.COUNTRY.Korea, account.getCountry());
    }

    @Test
    public void policyCallsAnswerTheListener() throws Exception {
        NPAccount account = NPAccount.getInstance();
        account.getPolicy("terms", results::add);
        NXToyPolicyResult policies = (NXToyPolicyResult) next();
        assertEquals(0, policies.errorCode);
        assertEquals(NXToyRequestType.GetPolicy.getCode(), policies.requestTag);
        // The second policy in the terms list has code 2505.
        assertEquals(2505, policies.result.policy.get(1).code);

        // An unknown policy type is answered by the server with its bad-request code and text,
        // which reach the listener unchanged.
        account.getPolicy("unknown", results::add);
        NXToyResult failed = next();
        assertEquals(StubPlatformServer.ERROR_BAD_REQUEST, failed.errorCode);
        assertEquals("unknown policy type", failed.errorText);
    }

    @Test
    public void pushAgreementIsSentAndKeptOnlyWhenConfirmed() throws Exception {
        NPAccount account = NPAccount.getInstance();
        NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
        // Agreement 1 sends OnPush and 0 sends OffPush. The stored preference follows each answer,
        // and the created time is fourteen digits.
        account.setPushAgreement(1, results::add);
        NXToyOnPushResult on = (NXToyOnPushResult) next();
        assertEquals(NXToyRequestType.OnPush.getCode(), on.requestTag);
        assertTrue(on.result.createdAt.matches("\\d{14}"));
        assertEquals(1, preferences.getPushAgree());

        account.setPushAgreement(0, results::add);
        assertEquals(NXToyRequestType.OffPush.getCode(), ((NXToyOffPushResult) next()).requestTag);
        assertEquals(0, preferences.getPushAgree());

        // With the server stopped, the request fails with a nonzero code and the stored agreement
        // stays 0.
        server.stop();
        account.setPushAgreement(1, results::add);
        assertNotEquals(0, next().errorCode);
        assertEquals(0, preferences.getPushAgree());
    }

    @Test
    public void permissionsAreAskedAndTheForwardedAnswerReachesTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<int[]> answers = new ArrayList<>();
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // The permission is not yet granted, so a system request is made with code 7 and the
        // listener waits.
        NPAccount.getInstance().requestPermissions(activity, permissions, 7, null, (code, perms, grants) -> answers.add(grants));
        assertTrue(answers.isEmpty());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The denial reaches the listener only once it is forwarded to NXRuntimePermissionManager
        // with the same request code.
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(7, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());

        // Already granted, so the listener is called at once, even with a rationale given.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NPAccount.getInstance().requestPermissions(activity, permissions, 8, "why", (code, perms, grants) -> answers.add(grants));
        assertEquals(2, answers.size());
    }
}
