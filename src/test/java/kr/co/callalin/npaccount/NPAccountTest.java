package kr.co.callalin.npaccount;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;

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

    private NXToyResult next() throws InterruptedException {
        final int count = results.size();
        TestSdk.await(() -> results.size() > count);
        return results.get(count);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void startsFromTheManifestInTheDeviceLocale() throws Exception {
        NPAccount account = TestSdk.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        assertSame(account, NPAccount.getInstance());
        assertEquals("2003", account.serviceID);
        assertTrue(account.isGlobal());
        assertEquals(-1, account.getLoginType());
        assertEquals(NXLocale.LOCALE.KO_KR, account.getLocale());
        assertEquals(NXLocale.COUNTRY.Korea, account.getCountry());
        assertEquals("확인", NXToyLocaleManager.getInstance().getString(R.string.confirm));

        NXToyCommonPreferenceController.getInstance().setLocale("en_US");
        assertEquals("OK", NXToyLocaleManager.getInstance().getString(R.string.confirm));
    }

    @Test
    public void deviceValuesMapToTheServedLocalesAndCountries() {
        assertEquals(NXLocale.LOCALE.JA_JP, NXLocale.getLocaleCode("ja"));
        assertEquals(NXLocale.LOCALE.ZH_TW, NXLocale.getLocaleCode("zh-TW"));
        assertEquals(NXLocale.LOCALE.EN_US, NXLocale.getLocaleCode("xx_YY"));
        assertEquals(NXLocale.COUNTRY.Japan, NXLocale.getCountryCode("jp"));
        assertEquals(NXLocale.COUNTRY.UnitedStates, NXLocale.getCountryCode(""));
    }

    @Test
    public void serviceWithoutClientIdIsNotGlobal() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.remove("com.callalin.platform.ServiceKey");
        metaData.putString("NPAServiceID", "NPA_1003");
        NPAccount account = TestSdk.startSdk(activity);
        assertFalse(account.isGlobal());
    }

    @Test
    public void policyCallsAnswerTheListener() throws Exception {
        NPAccount account = NPAccount.getInstance();
        account.getPolicy("terms", results::add);
        NXToyPolicyResult policies = (NXToyPolicyResult) next();
        assertEquals(0, policies.errorCode);
        assertEquals(NXToyRequestType.GetPolicy.getCode(), policies.requestTag);
        assertEquals(2505, policies.result.policy.get(1).code);

        account.getPolicy("unknown", results::add);
        NXToyResult failed = next();
        assertEquals(StubPlatformServer.ERROR_BAD_REQUEST, failed.errorCode);
        assertEquals("unknown policy type", failed.errorText);

        Map<String, Object> phone = new HashMap<>();
        phone.put("phone", "01012345678");
        phone.put("method", "get");
        account.validatePolicy(2505, phone, results::add);
        assertEquals(2505, ((NXToyValidatePolicyResult) next()).result.code);
        phone.put("method", "put");
        account.validatePolicy(2505, phone, results::add);
        assertEquals(0, next().errorCode);
        phone.put("method", "get");
        account.validatePolicy(2505, phone, results::add);
        assertEquals(2501, ((NXToyValidatePolicyResult) next()).result.code);

        Map<String, Object> birth = new HashMap<>();
        birth.put("yyyyMM", "19901");
        account.validatePolicy(2502, birth, results::add);
        assertEquals(2504, ((NXToyValidatePolicyResult) next()).result.code);
    }

    @Test
    public void pushAgreementIsSentAndKeptOnlyWhenConfirmed() throws Exception {
        NPAccount account = NPAccount.getInstance();
        NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
        account.setPushAgreement(1, results::add);
        NXToyOnPushResult on = (NXToyOnPushResult) next();
        assertEquals(NXToyRequestType.OnPush.getCode(), on.requestTag);
        assertTrue(on.result.createdAt.matches("\\d{14}"));
        assertEquals(1, preferences.getPushAgree());

        account.setPushAgreement(0, results::add);
        assertEquals(NXToyRequestType.OffPush.getCode(), ((NXToyOffPushResult) next()).requestTag);
        assertEquals(0, preferences.getPushAgree());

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
        NPAccount.getInstance().requestPermissions(activity, permissions, 7, null, (code, perms, grants) -> answers.add(grants));
        assertTrue(answers.isEmpty());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(7, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, answers.size());
        assertFalse(NXRuntimePermissionManager.isGrantsAllPermission(answers.get(0)));

        shadowOf(activity).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NPAccount.getInstance().requestPermissions(activity, permissions, 8, "why", (code, perms, grants) -> answers.add(grants));
        assertEquals(2, answers.size());
        assertTrue(NXRuntimePermissionManager.isGrantsAllPermission(answers.get(1)));
        assertFalse(NXRuntimePermissionManager.isGrantsAllPermission(new int[0]));
    }
}
