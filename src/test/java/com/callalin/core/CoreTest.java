/*
 * Robolectric tests of the SDK core's building blocks: application lifecycle callbacks, the logcat
 * logger's switch, preferences and session read from the manifest's service key, service key
 * parsing, server URL selection, JSON round-trips and the serial job queue. Most tests drive the
 * real singletons against the Robolectric application. Tests that change shared static state, the
 * lifecycle callbacks and the server environment, put it back in finally blocks. The expected ids,
 * such as service id 2003 and the client id, are the parts of the service key in the host
 * manifest's meta-data.
 */
package com.callalin.core;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;


import com.callalin.core.android.NXPApplictaionLifeCycleManager;
import com.callalin.core.android.NXPToyApplication;
import com.callalin.core.android.NXPToyMultidexApplication;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXToyApplicationInfoUtil;
import com.callalin.testsupport.TestSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.work.NXPJobManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * The Robolectric application under test; the first test expects it to be the SDK's
     * application class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void applicationsDispatchOnCreateToCallbacksInOrder() {
        assertTrue(app instanceof NXPToyApplication);
        final List<Application> created = new ArrayList<>();
        // Records the application it is given, while the second callback records null, so the list
        // shows both that each ran and in which order.
        NXPApplictaionLifeCycleManager.ApplicationLifecycleCallbacks first = created::add;
        NXPApplictaionLifeCycleManager.ApplicationLifecycleCallbacks second = a -> created.add(null);
        NXPApplictaionLifeCycleManager manager = NXPApplictaionLifeCycleManager.getInstance();
        manager.addApplicationLifecycleCallbacks(first);
        // A null callback is registered between the two; the later size check of 2 shows dispatch
        // neither fails on it nor records anything for it.
        manager.addApplicationLifecycleCallbacks(null);
        manager.addApplicationLifecycleCallbacks(second);
        try {
            // Creating and starting the multidex application by hand should fire each registered
            // callback once, in the order added.
            NXPToyMultidexApplication multidex = new NXPToyMultidexApplication();
            multidex.onCreate();
            assertEquals(2, created.size());
            assertSame(multidex, created.get(0));
            assertNull(created.get(1));
        } finally {
            // Unregistering in finally keeps these callbacks from firing in later tests, since the
            // manager is a process-wide singleton.
            manager.removeApplicationLifeCycleCallbacks(first);
            manager.removeApplicationLifeCycleCallbacks(second);
        }
    }

    @Test
    public void logcatLoggerSwitchesOnOnlyWithPermissionAndMarkerFile() throws Exception {
        // With neither the marker file nor the read permission, setup leaves the logger off, so
        // nothing reaches the ToyLog tag.
        ToyLog.setupLogcatLogger(app);
        ToyLog.d("before marker");
        assertTrue(ShadowLog.getLogsForTag("ToyLog").isEmpty());

        // The marker file alone is not enough: without the storage read permission the logger
        // stays off.
        File marker = new File(Environment.getExternalStorageDirectory().getPath() + "/NexonPlay/ldfjwoj");
        marker.getParentFile().mkdirs();
        assertTrue(marker.createNewFile());
        ToyLog.setupLogcatLogger(app);
        ToyLog.d("denied");
        assertTrue(ShadowLog.getLogsForTag("ToyLog").isEmpty());

        // The SDK's start sets the logger up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Starting the SDK runs the logger setup again, now with both the permission and the
        // marker file in place.
        TestSdk.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // Clearing drops whatever the SDK logged while starting, so only the two calls below are
        // counted.
        ShadowLog.clear();
        ToyLog.d("body", "bodyArgs", Collections.singletonMap("a", 1));
        ToyLog.e("broken");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ToyLog");
        assertEquals(2, logs.size());
        // Each message starts with the calling class and method, and extra arguments are appended
        // as a bracketed list, so "body" with "bodyArgs" and {a=1} ends in "body [bodyArgs,
        // {a=1}]".
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("[CoreTest.logcatLoggerSwitchesOnOnlyWithPermissionAndMarkerFile:"));
        assertTrue(logs.get(0).msg.endsWith("body [bodyArgs, {a=1}]"));
        // ToyLog.e writes at Android's ERROR level.
        assertEquals(android.util.Log.ERROR, logs.get(1).type);
    }

    @Test
    public void preferencesAndSessionComeUpFromTheServiceKeyAndSurviveAReload() {
        NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
        preferences.initialize(app);
        NXToySessionManager sessions = NXToySessionManager.getInstance();
        sessions.initialize(app);

        // A fresh session has the manifest's service id and type -1. The preferences give the
        // client id, a 36-character UUID and the US and en_US defaults, and the UUID is stored in
        // the SharedPreferences file named after the service id.
        assertEquals("2003", sessions.getSession().getServiceId());
        assertEquals(-1, sessions.getSession().getType());
        assertEquals("NDg1MaY5dDUz", preferences.getClientID());
        String uuid = preferences.getUUID();
        assertEquals(36, uuid.length());
        assertEquals("US", preferences.getCountry());
        assertEquals("en_US", preferences.getLocale());
        assertNotNull(app.getSharedPreferences("NPACommon.2003", Context.MODE_PRIVATE).getString("uuid", null));

        // These changes must survive a second initialize: the UUID is not regenerated, the new
        // country and the SNS flag persist, and an SNS code never set reads false.
        sessions.setSnsEnable(103, true);
        preferences.setCountry("KR");
        preferences.initialize(app);
        sessions.initialize(app);
        assertEquals(uuid, preferences.getUUID());
        assertEquals("KR", preferences.getCountry());
        assertTrue(sessions.getSnsEnable(103));
        assertFalse(sessions.getSnsEnable(101));
        assertEquals("2003", sessions.getSession().getServiceId());

        // a new process reads the stored session and can describe it; logging out keeps the service id
        NXToySessionManager restarted = new NXToySessionManager();
        restarted.initialize(app);
        restarted.removeSession();
        assertEquals("2003", restarted.getSession().getServiceId());
        // A second fresh manager, initialized after the removal, still writes serviceId 2003 in
        // its toString JSON.
        NXToySessionManager described = new NXToySessionManager();
        described.initialize(app);
        assertTrue(described.toString().contains("\"serviceId\":\"2003\""));
    }

    @Test
    public void serviceKeyPartsAreReadAndMalformedKeysRefused() throws Exception {
        NXToyApplicationInfoUtil util = new NXToyApplicationInfoUtil();
        // With the manifest's key the parts give the service, client and game ids, and the default
        // key yields an empty analytics id.
        assertEquals("2003", util.getServiceID(app));
        assertEquals("NDg1MaY5dDUz", util.getClientID(app));
        assertEquals("toy", util.getGameID(app));
        assertEquals("", util.getAnalyticsServiceID(app));

        // Edits the installed package's meta-data in place, so later util calls see each new key
        // without restarting anything.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.callalin.platform.ServiceKey", "2003.abc.toy.77");
        // A fourth part counts as the analytics id only when it is numeric: 77 is returned, while
        // x7 gives an empty string.
        assertEquals("77", util.getAnalyticsServiceID(app));
        metaData.putString("com.callalin.platform.ServiceKey", "2003.abc.toy.x7");
        assertEquals("", util.getAnalyticsServiceID(app));

        // A key with too few parts, or with an empty middle part, makes parsing throw
        // IllegalArgumentException.
        for (String malformed : new String[]{"2003.abc", "2003..toy"}) {
            metaData.putString("com.callalin.platform.ServiceKey", malformed);
            try {
                util.getClientID(app);
                fail(malformed);
            } catch (IllegalArgumentException expected) {
            }
        }

        // Without the key the client id falls back to empty. The service id throws until an
        // NPAServiceID entry supplies one, read after its NPA_ prefix, so NPA_1003 gives 1003.
        metaData.remove("com.callalin.platform.ServiceKey");
        assertEquals("", util.getClientID(app));
        try {
            util.getServiceID(app);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        metaData.putString("NPAServiceID", "NPA_1003");
        assertEquals("1003", util.getServiceID(app));
    }

    @Test
    public void serverEnvironmentPicksTheUrls() {
        try {
            // Each environment switches the page and web-shop base URLs together, and stage uses
            // plain http.
            NXToyServerURL.setServerEnvironments(NXToyServerURL.ServerEnvironments.Live);
            assertEquals("https://m-page.sdk.example", NXToyServerURL.getPageServerURL());
            assertEquals("https://shop.mp.sdk.example", NXToyServerURL.getWebshopServerURL());
            NXToyServerURL.setServerEnvironments(NXToyServerURL.ServerEnvironments.Stage);
            assertEquals("http://alpha-page.mp.sdk.example", NXToyServerURL.getPageServerURL());
            assertEquals("http://alpha-shop.mp.sdk.example", NXToyServerURL.getWebshopServerURL());
            NXToyServerURL.setServerEnvironments(NXToyServerURL.ServerEnvironments.Development);
            assertEquals("https://mt-page.sdk.example", NXToyServerURL.getPageServerURL());
        } finally {
            // Resetting to Live in finally keeps the static environment from leaking into other
            // tests.
            NXToyServerURL.setServerEnvironments(NXToyServerURL.ServerEnvironments.Live);
        }
    }

    /**
     * Holder with a package-visible org.json field, used to check that the JSON util carries a
     * JSONObject value both ways.
     */
    public static class Holder {
        JSONObject data;
    }

    @Test
    public void jsonUtilCarriesAJsonObjectThrough() throws Exception {
        Holder holder = new Holder();
        holder.data = new JSONObject("{\"name\":\"game\",\"level\":3}");
        String json = NXJsonUtil.toJsonString(holder);
        // Only the prefix up to the level value is checked, so anything the util writes after it
        // does not fail the test.
        assertTrue(json, json.startsWith("{\"data\":{\"name\":\"game\",\"level\":3"));
        Holder back = NXJsonUtil.fromObject(json, Holder.class);
        assertEquals("game", back.data.getString("name"));
        assertEquals(3, back.data.getInt("level"));
    }

    @Test
    public void jobManagerRunsJobsInOrder() throws Exception {
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        // a job that throws does not stop the one behind it
        final CountDownLatch after = new CountDownLatch(1);
        NXPJobManager.getInstance().enQueue(() -> {
            throw new IllegalStateException("job failed");
        });
        NXPJobManager.getInstance().enQueue(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));

        // Five jobs enqueued from one thread must run one at a time in enqueue order. The
        // synchronized list and the latch let this thread read the order once all five have run.
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            final int n = i;
            NXPJobManager.getInstance().enQueue(() -> {
                ran.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Compares an exact list rather than a set, since the running order is what is under test.
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), ran);
    }
}
