/*
 * Tests push handling. This covers NPGcmUtil registration and its stored registration id, and the
 * broadcast receivers that start an intent service for GCM messages. It also covers the two
 * services: NXBaseGcmIntentService for native apps, and NXGcmIntentService, which also sends
 * messages to the engine through UnityPlayer. Each test starts in the background and switches with
 * setForeground. Notifications are read from the NotificationManager, and posted skips the group
 * summary so its indexes count only message notifications. Play services availability is reset to
 * SUCCESS after each test.
 */
package kr.co.callalin.npaccount.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.callalin.example.ExampleGameActivity;
import com.callalin.npaccount.R;
import com.callalin.testsupport.TestSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NPGcmTest {
    private Application app;
    private Activity activity;
    private NotificationManager notifications;
    /**
     * Result codes from gcmInit's listener, in arrival order.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        setForeground(false);
    }

    @After
    public void tearDown() {
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
    }

    /** Foreground is the screen on with the launcher activity on top of the app's task. */
    private void setForeground(boolean foreground) {
        // The screen state follows the flag, while the top task always holds ExampleGameActivity.
        // In the background, then, the task is present but the screen is off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(foreground);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ExampleGameActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A GCM message as the messaging service delivers it; extras are given as key, value pairs. */
    private static Intent push(String... extras) {
        // Carries the GCM receive action, so the push can be broadcast to the receivers or handed
        // straight to a service.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Takes an even number of arguments, each key followed by its value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Creates the service and runs its handler on this thread, so its notifications, engine
     * messages and wake lock release exist when this returns.
     */
    private void handle(Class<? extends NXBaseGcmIntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /**
     * Active notifications minus the group summary, in the order the manager returns them.
     */
    private Notification posted(int index) {
        List<Notification> posted = new ArrayList<>();
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            if (notification.getId() != NXBaseGcmIntentService.NOTIFICATION_GROUP_SUMMARY_ID) {
                posted.add(notification.getNotification());
            }
        }
        return posted.get(index);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /**
     * The preferences file that holds the app version saved with the registration.
     */
    private SharedPreferences gcmPreferences() {
        return app.getSharedPreferences("NPAccountGCMPref", Context.MODE_PRIVATE);
    }

    @Test
    public void gcmInitStoresTheRegistrationIdWithTheAppVersion() throws Exception {
        // With usable Play services, gcmInit returns true, registers in the background and answers
        // SUCCESS. The stored id begins with the sender id and a colon, and the push token returns
        // the same id.
        assertTrue(NPGcmUtil.gcmInit(activity, "sender-1", results::add));
        TestSdk.await(() -> results.size() == 1);
        assertEquals(ConnectionResult.SUCCESS, (int) results.get(0));
        String regId = NPGcmUtil.getRegistrationId(app);
        assertTrue(regId, regId.startsWith("sender-1:"));
        assertEquals(regId, NPGcmUtil.getPushToken(app));
        // The saved version is the app's version code, 0 until the test changes it.
        assertEquals(0, gcmPreferences().getInt("appVersion", -1));

        // Registered already: the stored id is kept.
        NPGcmUtil.gcmInit(activity, "sender-1", results::add);
        TestSdk.await(() -> results.size() == 2);
        assertEquals(ConnectionResult.SUCCESS, (int) results.get(1));
        assertEquals(regId, NPGcmUtil.getRegistrationId(app));

        // An update drops the id (the push token alone still gives it); gcmInit registers anew.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        assertEquals("", NPGcmUtil.getRegistrationId(app));
        assertEquals(regId, NPGcmUtil.getPushToken(app));
        NPGcmUtil.gcmInit(activity, "sender-1", results::add);
        TestSdk.await(() -> results.size() == 3);
        String newId = NPGcmUtil.getRegistrationId(app);
        assertTrue(newId.startsWith("sender-1:"));
        assertNotEquals(regId, newId);
        assertEquals(7, gcmPreferences().getInt("appVersion", -1));
    }

    @Test
    public void gcmInitReportsPlayServicesProblems() throws Exception {
        // No Play services and no Play Store: reported, nothing registered.
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        // An unusable status makes gcmInit return false and report the code at once, without a
        // wait.
        assertFalse(NPGcmUtil.gcmInit(activity, "sender-1", results::add));
        assertEquals(ConnectionResult.SERVICE_MISSING, (int) results.get(0));

        // Outdated: reported with its code; the two-argument form shows the error dialog.
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        assertFalse(NPGcmUtil.gcmInit(activity, "sender-1", results::add));
        assertEquals(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, (int) results.get(1));
        TestSdk.await(() -> true);
        // The form with a listener showed no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The two-argument form has no listener and shows the Play services error dialog instead,
        // and nothing is registered.
        NPGcmUtil.gcmInit(activity, "sender-1");
        TestSdk.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", NPGcmUtil.getRegistrationId(app));

        // Offline: registering fails, which is reported, and nothing is stored.
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        // A null active network makes the device look offline, so registration reports
        // NETWORK_ERROR and stores no id.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NPGcmUtil.gcmInit(activity, "sender-1", results::add);
        TestSdk.await(() -> results.size() == 3);
        assertEquals(ConnectionResult.NETWORK_ERROR, (int) results.get(2));
        assertEquals("", NPGcmUtil.getRegistrationId(app));
    }

    @Test
    public void receiverStartsTheServiceWhichPostsTheMessage() {
        // As when the push starts the process: the screen is on and the app has no task.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // The host declares the engine receiver: a push with senderNPSN starts the engine service.
        app.sendOrderedBroadcast(push("senderNPSN", "1001", "message", "Double gold",
                "meta", "{\"subject\":\"<b>Gold</b> event\"}").addCategory(app.getPackageName()), null);
        // Idling runs the receivers for the ordered broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The receiver starts NXGcmIntentService and takes a wake lock, which the service releases
        // once it has handled the intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NXGcmIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        handle(NXGcmIntentService.class, started);
        assertFalse(wakeLock.isHeld());
        // Tags are stripped from the meta subject, so "<b>Gold</b> event" becomes the title "Gold
        // event". The message is the text, the icon is the push icon, and tapping opens the game
        // activity.
        Notification notification = posted(0);
        assertEquals("Gold event", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Double gold", text(notification, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_notification_icon, notification.getSmallIcon().getResId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ExampleGameActivity.class.getName(), open.getComponent().getClassName());

        // Without senderNPSN nothing is started; the native receiver starts the native service.
        app.sendOrderedBroadcast(push("message", "no sender").addCategory(app.getPackageName()), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Called directly, the base receiver starts the base service for a push with senderNPSN.
        new NXBaseGcmBroadcastReceiver().onReceive(app, push("senderNPSN", "1001"));
        assertEquals(NXBaseGcmIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceFiltersByGroupAndTypeAndPostsInTheForegroundOnlyWhenForced() {
        // Another group's message and a status message are dropped, the wake lock released.
        Intent otherGroup = push("senderNPSN", "1001", "msgType", "3", "message", "other game");
        new NXBaseGcmBroadcastReceiver().onReceive(app, otherGroup);
        handle(NXBaseGcmIntentService.class, shadowOf(app).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A message_type of deleted_messages is the status message, which posts nothing.
        handle(NXBaseGcmIntentService.class, push("senderNPSN", "1001", "message_type", "deleted_messages"));
        assertEquals(0, notifications.getActiveNotifications().length);

        // Group 0 reaches every app; without a subject the app label is the title; openStore opens the store.
        handle(NXBaseGcmIntentService.class, push("senderNPSN", "1001", "msgType", "0", "message", "to all",
                "meta", "{\"openStore\":true}"));
        Notification notification = posted(0);
        assertEquals("Example Game", text(notification, Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // With openStore, tapping opens a market details link for this app's package instead of
        // the game.
        assertEquals("market://details?id=com.callalin.example", open.getDataString());

        // In the foreground a native app posts only forced messages.
        setForeground(true);
        handle(NXBaseGcmIntentService.class, push("senderNPSN", "1001", "msgType", "2", "message", "quiet"));
        // The unforced message added nothing: the one active notification is still the earlier
        // one.
        assertEquals(1, notifications.getActiveNotifications().length);
        handle(NXBaseGcmIntentService.class, push("senderNPSN", "1001", "msgType", "2", "message", "forced",
                "meta", "{\"force\":true}"));
        // posted(1) skips the summary, so it is the forced message that follows the earlier one.
        assertEquals("forced", text(posted(1), Notification.EXTRA_TEXT));
        // Two messages: a group summary collects them.
        assertEquals(3, notifications.getActiveNotifications().length);
        // The flag may come as a string.
        handle(NXBaseGcmIntentService.class, push("senderNPSN", "1001", "msgType", "2", "message", "forced as text",
                "meta", "{\"force\":\"true\"}"));
        // A "true" string also forces posting, giving three messages plus the summary, four in
        // all.
        assertEquals(4, notifications.getActiveNotifications().length);
    }

    @Test
    public void engineVariantSendsForegroundMessagesToUnity() {
        // Engine messages are read from this count onward.
        int sent = UnityPlayer.getSentMessages().size();
        setForeground(true);
        // In the foreground, the engine variant sends the meta JSON to OnReceiveNotification of
        // NPAccount and posts nothing.
        handle(NXGcmIntentService.class, push("senderNPSN", "1001", "message", "raid", "meta", "{\"raid\":1}"));
        assertArrayEquals(new String[]{"NPAccount", "OnReceiveNotification", "{\"raid\":1}"}, UnityPlayer.getSentMessages().get(sent));
        assertEquals(0, notifications.getActiveNotifications().length);

        // A forced message goes to Unity and is posted too.
        handle(NXGcmIntentService.class, push("senderNPSN", "1001", "message", "forced", "meta", "{\"force\":true}"));
        assertEquals(sent + 2, UnityPlayer.getSentMessages().size());
        assertEquals("forced", text(posted(0), Notification.EXTRA_TEXT));

        // A local push in the foreground goes to Unity alone; in the background it is posted.
        Bundle local = new Bundle();
        local.putString("message", "energy full");
        local.putString("meta", "{\"energy\":5}");
        NXGcmIntentService.onLocalPush(app, local);
        assertEquals("{\"energy\":5}", UnityPlayer.getSentMessages().get(sent + 2)[2]);
        // Still one active notification, the forced one: the local push in the foreground added
        // none.
        assertEquals(1, notifications.getActiveNotifications().length);
        setForeground(false);
        // In the background the local push and the remote message are both posted, and neither
        // goes to the engine. The engine count stays at sent + 3: the raid, the forced message and
        // the foreground local push.
        NXGcmIntentService.onLocalPush(app, local);
        handle(NXGcmIntentService.class, push("senderNPSN", "1001", "message", "background"));
        assertEquals(sent + 3, UnityPlayer.getSentMessages().size());
        // posted(0) is still the forced message, so the local push and the remote message follow
        // at indexes 1 and 2.
        assertEquals("energy full", text(posted(1), Notification.EXTRA_TEXT));
        assertEquals("background", text(posted(2), Notification.EXTRA_TEXT));
    }

    @Test
    public void localPushIsPostedInForegroundAndBackground() {
        Bundle local = new Bundle();
        local.putString("message", "Your energy is full");
        local.putString("meta", "{\"subject\":\"Energy\"}");
        // The base service posts a local push in the background and, unlike an unforced remote
        // message, in the foreground too.
        NXBaseGcmIntentService.onLocalPush(app, local);
        setForeground(true);
        NXBaseGcmIntentService.onLocalPush(app, local);
        // The meta subject gives the title for both posts.
        assertEquals("Energy", text(posted(0), Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", text(posted(1), Notification.EXTRA_TEXT));
    }
}
