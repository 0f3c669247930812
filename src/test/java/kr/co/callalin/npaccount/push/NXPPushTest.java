/*
 * Robolectric tests of how push messages are received, shown, acknowledged and clicked. deliver
 * builds a RemoteMessage and passes it to onMessageReceived on a newly created service, the stub
 * server records the ack, click and token requests the SDK sends, and the notification manager
 * shadow holds what was posted. setForeground fakes the screen state and the process list to
 * choose between the foreground and background display paths. Some tests reset static fields by
 * reflection to imitate a fresh start of the process.
 */
package kr.co.callalin.npaccount.push;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.example.ExampleGameActivity;
import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;
import com.callalin.testsupport.TestSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackManager;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;
import kr.co.callalin.npaccount.gcm.NXPFcmMessagingService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NXPPushTest {
    /**
     * Bundle key under which a posted notification's click intent carries the push data.
     */
    private static final String CLICK_EXTRA = NXPBaseFcmMessagingService.TOY_PUSH_CLICK_EVENT_EXTRA;

    private StubPlatformServer server;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServerAndSdk();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // NXPPush keeps its context and version statically; this test's application replaces them.
        NXPPush.initialize(app);
        // Each test starts in the background, so messages are posted unless a test switches to the
        // foreground.
        setForeground(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Foreground needs the screen on and the app's process in front; background is screen off. */
    private void setForeground(boolean foreground) {
        // Only the screen state changes between the two modes; the process entry below is marked
        // as foreground in both.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(foreground);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Hands a message to the service as Firebase does; data is given as key, value pairs. */
    private void deliver(Class<? extends NXPBaseFcmMessagingService> service, String pushId, String... data) {
        // The message ID is built from pushId as fcm- followed by the ID, which the ack and click
        // assertions expect, and every message also gets a title and body derived from pushId.
        RemoteMessage.Builder message = new RemoteMessage.Builder("test@fcm.googleapis.com").setMessageId("fcm-" + pushId)
                .addData("pushId", pushId).addData("title", "Title " + pushId).addData("body", "Body " + pushId);
        // Extra data comes in key, value pairs, so the loop steps by two and data must have an
        // even length; a key given here, such as title in the first test, replaces the default
        // value.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // A new service instance is created for every message.
        Robolectric.buildService(service).create().get().onMessageReceived(message.build());
    }

    private void deliver(String pushId, String... data) {
        deliver(NXPBaseFcmMessagingService.class, pushId, data);
    }

    private List<JsonObject> sent(String path) {
        return server.getRequests(path).stream().map(StubPlatformServer.Request::json).toList();
    }

    /**
     * The group summary is skipped, so index 0 means the first message notification.
     */
    private Notification posted(int index) {
        List<StatusBarNotification> posted = new ArrayList<>();
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            if (notification.getId() != NXPBaseFcmMessagingService.NOTIFICATION_GROUP_SUMMARY_ID) {
                posted.add(notification);
            }
        }
        return posted.get(index).getNotification();
    }

    /**
     * Returns null when no summary is posted, which the first test expects while only one message
     * is shown.
     */
    private StatusBarNotification summary() {
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            if (notification.getId() == NXPBaseFcmMessagingService.NOTIFICATION_GROUP_SUMMARY_ID) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void backgroundMessageIsPostedAndAcknowledged() throws Exception {
        // The title passed in data replaces the default, and its HTML tags are stripped in the
        // shown title; msgType 2 leads to the channel asserted below.
        deliver("p1", "senderNPSN", "1001", "msgType", "2", "title", "<b>Gold</b> event");
        Notification first = posted(0);
        assertEquals("Gold event", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body p1", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("2003_general_default", first.getChannelId());
        assertEquals(R.drawable.push_notification_icon, first.getSmallIcon().getResId());
        assertEquals(app.getPackageName(), first.getGroup());
        assertNull(summary());

        // The ack is sent off the delivering thread, so the test waits for it.
        TestSdk.await(() -> sent("/push/v2/ack").size() == 1);
        JsonObject ack = sent("/push/v2/ack").get(0);
        assertEquals("p1", ack.get("pushId").getAsString());
        assertEquals("fcm-p1", ack.get("messageId").getAsString());

        // From the second message on, a group summary collects them.
        deliver("p2", "senderNPSN", "1001");
        // Two message notifications plus the summary make three.
        assertEquals(3, notifications.getActiveNotifications().length);
        Notification summary = summary().getNotification();
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("New messages from Example Game", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        TestSdk.await(() -> sent("/push/v2/ack").size() == 2);
    }

    @Test
    public void foregroundMessageIsPostedOnlyWhenForcedOrGoesToTheEngine() throws Exception {
        setForeground(true);
        deliver("p1", "senderNPSN", "1001");
        // In the foreground a plain message is not posted, but meta JSON with force set to true
        // gets it posted anyway.
        assertEquals(0, notifications.getActiveNotifications().length);
        deliver("p2", "senderNPSN", "1001", "meta", "{\"force\":true}");
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("Title p2", posted(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Both are acknowledged, shown or not.
        TestSdk.await(() -> sent("/push/v2/ack").size() == 2);

        // The engine variant hands the meta string to Unity (the Unreal bridge is not loaded).
        int sentToUnity = UnityPlayer.getSentMessages().size();
        deliver(NXPFcmMessagingService.class, "p3", "senderNPSN", "1001", "meta", "{\"stage\":3}");
        assertEquals(1, notifications.getActiveNotifications().length);
        String[] message = UnityPlayer.getSentMessages().get(sentToUnity);
        assertArrayEquals(new String[]{"NPAccount", "OnReceiveNotification", "{\"stage\":3}"}, message);

        // A forced message both reaches Unity and is posted: Unity messages grow to two and
        // notifications to three.
        deliver(NXPFcmMessagingService.class, "p4", "senderNPSN", "1001", "meta", "{\"force\":true}");
        assertEquals(sentToUnity + 2, UnityPlayer.getSentMessages().size());
        assertEquals(3, notifications.getActiveNotifications().length);

        // In the background the engine variant posts like the native one.
        setForeground(false);
        // In the background nothing is forwarded to Unity, so that count stays the same while the
        // notification count grows to four.
        deliver(NXPFcmMessagingService.class, "p5", "senderNPSN", "1001");
        assertEquals(sentToUnity + 2, UnityPlayer.getSentMessages().size());
        assertEquals(4, notifications.getActiveNotifications().length);
        // Five messages lead to five acks, whether they were shown, forced or forwarded.
        TestSdk.await(() -> sent("/push/v2/ack").size() == 5);
    }

    @Test
    public void otherGroupMissingSenderAndVersionOneAreDropped() throws Exception {
        // msgType 3 and a message without senderNPSN are both dropped, with no notification and no
        // ack.
        deliver("p1", "senderNPSN", "1001", "msgType", "3");
        deliver("p2", "msgType", "2");

        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Writing version 1 into the metadata and initializing again makes the service drop the
        // next message.
        metaData.putInt("com.callalin.platform.push.version", 1);
        NXPPush.initialize(app);
        assertEquals(NXPPush.VERSION1, NXPPush.getPushServiceVersion());
        deliver("p3", "senderNPSN", "1001");
        assertEquals(0, notifications.getActiveNotifications().length);

        // A message that passes is sent after them and is the only one acknowledged.
        metaData.putInt("com.callalin.platform.push.version", 2);
        NXPPush.initialize(app);
        // Back at version 2, msgType 0 passes and is posted.
        deliver("p4", "senderNPSN", "1001", "msgType", "0");
        assertEquals(1, notifications.getActiveNotifications().length);
        TestSdk.await(() -> sent("/push/v2/ack").size() == 1);
        // The extra wait after the first ack gives a late ack for a dropped message time to appear
        // before the count is checked.
        Thread.sleep(200);
        TestSdk.await(() -> true);
        assertEquals(1, sent("/push/v2/ack").size());
        assertEquals("p4", sent("/push/v2/ack").get(0).get("pushId").getAsString());
    }

    @Test
    public void clickExtraReachesTheClickRequestOnce() throws Exception {
        // As when the push starts the process: the service sets up push itself.
        Field initialized = NXPPush.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        deliver("p7", "senderNPSN", "1001");
        assertTrue(NXPPush.isIsInitialized());
        PendingIntent contentIntent = posted(0).contentIntent;
        // The intent saved inside the pending intent is what a tap would start.
        Intent click = shadowOf(contentIntent).getSavedIntent();
        assertEquals(ExampleGameActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("p7", click.getBundleExtra(CLICK_EXTRA).getString("pushId"));

        // The tap starts the game anew: nothing of the SDK is up until the launcher starts it.
        initialized.set(null, false);
        // Clearing the lifecycle callback, the registered callbacks and the account instance
        // removes all SDK state, so only the launcher's own start can report the click.
        Field callback = NXPPush.class.getDeclaredField("lifecycleCallback");
        callback.setAccessible(true);
        callback.set(null, null);
        Field callbacks = NXPActivityLifecycleCallbackManager.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(NXPActivityLifecycleCallbackManager.getInstance())).clear();
        Field account = NPAccount.class.getDeclaredField("instance");
        account.setAccessible(true);
        account.set(null, null);

        // Starting the launcher activity with it reports the click; starting it again does not.
        ActivityController<ExampleGameActivity> launcher = Robolectric.buildActivity(ExampleGameActivity.class, click).setup();
        TestSdk.await(() -> sent("/push/v2/click").size() == 1);
        JsonObject body = sent("/push/v2/click").get(0);
        assertEquals("p7", body.get("pushId").getAsString());
        assertEquals("fcm-p7", body.get("messageId").getAsString());
        // The extra is emptied once the click is reported, which is why the restart and
        // onNewIntent below send no second click.
        assertTrue(launcher.get().getIntent().getBundleExtra(CLICK_EXTRA).isEmpty());

        launcher.stop().start();
        NXPPush.onNewIntent(launcher.get().getIntent());
        // Leaves time for a second click request to arrive, if one were sent, before the count is
        // checked.
        Thread.sleep(200);
        TestSdk.await(() -> true);
        assertEquals(1, sent("/push/v2/click").size());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void tokenRequestCarriesLocaleAndCountry() throws Exception {
        // The preference locale and country differ from the ko-rKR qualifiers, so the request
        // shows which source was used.
        NXToyCommonPreferenceController.getInstance().setLocale("ja_JP");
        NXToyCommonPreferenceController.getInstance().setCountry("JP");
        NXPPush.registerPush(app, "token-1");
        TestSdk.await(() -> sent("/push/v2/token").size() == 1);
        JsonObject token = sent("/push/v2/token").get(0);
        assertEquals("token-1", token.get("pushKey").getAsString());
        assertEquals("ja_JP", token.get("localeCode").getAsString());
        assertEquals("JP", token.get("countryCode").getAsString());

        // Before the SDK has started there is no locale manager: the device's locale is sent.
        Field instance = NXToyLocaleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the locale manager's instance cleared, registration falls back to the device locale
        // set by the Config qualifier.
        instance.set(null, null);
        NXPPush.registerPush(app, "token-2");
        TestSdk.await(() -> sent("/push/v2/token").size() == 2);
        token = sent("/push/v2/token").get(1);
        assertEquals("ko_KR", token.get("localeCode").getAsString());
        assertEquals("KR", token.get("countryCode").getAsString());
    }

    @Test
    public void localPushIsPostedWithoutTheClickExtra() {
        Bundle local = new Bundle();
        // The local-push flag is a string in the bundle, not a boolean.
        local.putString("isLocalPush", "true");
        local.putString("title", "Energy");
        local.putString("message", "Your energy is full");
        // Called statically with the application, with no service instance and no pushId.
        NXPBaseFcmMessagingService.onLocalPush(app, local);

        Notification notification = posted(0);
        assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Unlike a server push, the click intent of a local push lacks the click extra.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra(CLICK_EXTRA));
    }
}
