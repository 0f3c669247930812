/*
 * Tests NPAccountForUnityObject.ExecuteMethod, which takes a method name, a JSON argument and a
 * callback name. Some names only fill public fields of the object. Others forward to the account
 * API and answer the engine through UnityPlayer with a JSON message under the callback name.
 * Screen names open a dialog fragment and answer nothing. Each test starts the server and SDK and
 * disposes of the banner manager singleton. It then marks how many engine messages already exist,
 * so nextMessage reads the new messages strictly in order after that mark.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NPAccountForUnityTest {
    private StubPlatformServer server;
    private Activity activity;
    private NPAccountForUnityObject unity;
    /** Messages the stand-in engine held before this test (it keeps them from test to test). */
    private int sentBefore;

    /**
     * The SDK is started before the object is built. The banner manager is disposed so each test
     * gets a fresh one, and the message mark is taken before the constructor runs.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        NXBannerManager.disposeOfInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sentBefore = UnityPlayer.getSentMessages().size();
        unity = new NPAccountForUnityObject(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The next message to the engine: it goes to the game object "NPAccount" under callbackName. */
    private JsonObject nextMessage(String callbackName) throws InterruptedException {
        // The mark is copied into a final local for the lambda, and then sentBefore advances so
        // the next call waits for the following message. For example, with sentBefore 5, this
        // reads message 5 and leaves the mark at 6.
        final int index = sentBefore;
        TestSdk.await(() -> UnityPlayer.getSentMessages().size() > index);
        String[] message = UnityPlayer.getSentMessages().get(index);
        sentBefore++;
        // Each message is a triple: the game object name, the callback name and the JSON text.
        assertEquals("NPAccount", message[0]);
        assertEquals(callbackName, message[1]);
        return JsonParser.parseString(message[2]).getAsJsonObject();
    }

    /**
     * Runs pending fragment transactions and idles the main looper before the lookup, because
     * showing a DialogFragment commits a transaction later. Returns null when no fragment has the
     * tag.
     */
    private DialogFragment screen(String tag) {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void fieldLoadingNamesFillTheirFields() throws Exception {
        // Preferences and the session type are set first, so each loading name has a known value
        // to copy into its field.
        NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
        preferences.setCountry("JP");
        preferences.setLocale("ja_JP");
        preferences.setUseGCID(true);
        preferences.setOptionUseMemberships("[4,9]");
        NXToySessionManager.getInstance().getSession().setType(4);

        String[] names = {"loadCountry", "loadLocale", "loadLoginType", "loadUUID", "isEnableGamePlatform",
                "mapGetNexonDeviceId", "getOptions", "mapGetGlobalDefaultValues", "getCountryLetterCode"};
        // These names ignore the callback name and send nothing to the engine, as the unchanged
        // message count below confirms.
        for (String name : names) {
            unity.ExecuteMethod(activity, name, null, "Ignored");
        }
        // Country and locale are stored as numbers, not as the strings set above. The login type
        // is the session type 4.
        assertEquals(3, unity.country);
        assertEquals(3, unity.locale);
        assertEquals(4, unity.loginType);
        assertEquals(preferences.getUUID(), unity.uuid);
        // A 36-character run of lowercase hex digits and hyphens, the shape of a UUID string.
        assertTrue(unity.uuid.matches("[0-9a-f-]{36}"));
        assertTrue(unity.isEnableGamePlatform);
        assertEquals(preferences.getUUID2(), unity.mapNexonDeviceId);
        assertEquals("[4,9]", unity.npOptionJsonStr);
        // The global default values come back as JSON built from the country and locale set above.
        assertEquals("{\"country\":\"JP\",\"locale\":\"ja_JP\"}", unity.mapGlobalDefaultValue);
        assertEquals("JP", unity.countryLetterCode);
        assertEquals(sentBefore, UnityPlayer.getSentMessages().size());

        // a service id from the game takes the manifest's place in the session and the account
        assertEquals("2003", NPAccount.getInstance().serviceID);
        // Only the construction matters here. Passing a service id rewrites both the account's and
        // the session's id, and the new object itself is not used.
        new NPAccountForUnityObject(activity, "3001");
        assertEquals("3001", NPAccount.getInstance().serviceID);
        assertEquals("3001", NXToySessionManager.getInstance().getSession().getServiceId());
    }

    @Test
    public void forwardedCallsAnswerUnityUnderTheirCallbackName() throws Exception {
        // a result: the ending banner group, which the ending banner then shows
        unity.ExecuteMethod(activity, "getBanners", "{\"groupCode\":0}", "OnEndingBanners");
        JsonObject banners = nextMessage("OnEndingBanners");
        assertEquals(0, banners.get("errorCode").getAsInt());
        // The answer carries the request type's code as requestTag next to the error code and the
        // result.
        assertEquals(NXToyRequestType.GetBannerList.getCode(), banners.get("requestTag").getAsInt());
        assertEquals(201, banners.getAsJsonObject("result").getAsJsonArray("bannerList").get(0).getAsJsonObject().get("sn").getAsInt());

        // the ending banner's events, under the name given with showEndingBanner
        unity.ExecuteMethod(activity, "showEndingBanner", null, "OnEndingBanner");
        // The go button sends onBannerClick with the banner's landing info. The exit button below
        // sends only the event.
        screen("NXPClosingBannerDialog").getDialog().findViewById(R.id.npendingbanner_go_btn).performClick();
        JsonObject click = nextMessage("OnEndingBanner");
        assertEquals("onBannerClick", click.get("event").getAsString());
        assertEquals("reward=201", click.get("landInfo").getAsString());
        // An empty argument opens the ending banner just as a null one does.
        unity.ExecuteMethod(activity, "showEndingBanner", "", "OnEndingBanner");
        screen("NXPClosingBannerDialog").getDialog().findViewById(R.id.npendingbanner_exit_btn).performClick();
        assertEquals("{\"event\":\"onExit\"}", nextMessage("OnEndingBanner").toString());

        // a starting banner group without banners fails through the banner listener
        unity.ExecuteMethod(activity, "showBanner", "{\"groupCode\":7}", "OnBanner");
        JsonObject failed = nextMessage("OnBanner");
        assertEquals(NXToyErrorCode.NOT_REGISTERED_BANNER.getCode(), failed.get("errorCode").getAsInt());
        // The failure also means no full banner dialog was opened.
        assertNull(screen("NPFullBannerDialog"));

        // push: the policy is set with the JSON's value, then read back
        unity.ExecuteMethod(activity, "setPolicy", "{\"push\":true}", "OnSetPolicy");
        // The setPolicy answer already holds the new push value, and getPolicy reads back the same
        // value.
        assertTrue(nextMessage("OnSetPolicy").getAsJsonObject("result").get("push").getAsBoolean());
        unity.ExecuteMethod(activity, "getPolicy", "{}", "OnGetPolicy");
        JsonObject policy = nextMessage("OnGetPolicy");
        assertEquals(0, policy.get("errorCode").getAsInt());
        assertTrue(policy.getAsJsonObject("result").get("push").getAsBoolean());

        // a screen call opens its screen and answers nothing
        NXToySessionManager.getInstance().getSession().setType(4);
        unity.ExecuteMethod(activity, "showMyAccount", "{\"title\":\"My Account\"}", "OnMyAccount");
        assertNotNull(screen("NPUserInfoDialog"));
        // No message past the mark means the screen call sent nothing to the engine.
        assertEquals(sentBefore, UnityPlayer.getSentMessages().size());
    }

    @Test
    public void unknownNameReachesUnityAsAnErrorResult() throws Exception {
        // An unknown name answers with UNKNOWN_METHOD and the name in the error text, and it sends
        // no request to the server.
        unity.ExecuteMethod(activity, "showplate", "{\"group\":0}", "OnPlate");
        JsonObject error = nextMessage("OnPlate");
        assertEquals(NXToyErrorCode.UNKNOWN_METHOD.getCode(), error.get("errorCode").getAsInt());
        assertEquals("Unknown method : showplate", error.get("errorText").getAsString());
        assertTrue(server.getRequests().isEmpty());
    }
}
