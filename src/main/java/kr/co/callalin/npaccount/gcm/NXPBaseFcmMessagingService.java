/*
 * Receives Firebase data messages, copies their string payload into a Bundle, and decides whether
 * to post a system notification, hand the message to an engine hook, or drop it. onMessageReceived
 * sets up the push, request, session and preference helpers on the first message of a process. It
 * then filters by sender key, push service version and the manifest group, and checks the
 * foreground state (screen on, plus process importance or top activity) to pick a path.
 * sendNotification builds the tap intent (store URI or launcher activity) and takes an id from the
 * shared static counter. It also attaches an Oreo channel named after the manifest service id and
 * refreshes a group summary on Android N and later. The nested NXNotification turns the meta JSON
 * and manifest values into the fields that drive these choices.
 */
package kr.co.callalin.npaccount.gcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.session.NXToySessionManager;
import kr.co.callalin.mdev.util.NXStringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.util.NXApplicationUtil;
import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackManager;
import kr.co.callalin.npaccount.push.NXPPush;

import org.json.JSONException;
import org.json.JSONObject;

public class NXPBaseFcmMessagingService extends FirebaseMessagingService {

    private static final int AID_APP = 10000;
    private static final int AID_USER = 100000;

    /**
     * Manifest meta-data keys read through getApplicationMeta; the icon, color and group values
     * must be stored as integers and the summary as a string, because the readers cast them
     * directly.
     */
    public static final String KEY_NOTI_ICON = "com.callalin.nxgcmnoti.icon";
    public static final String KEY_NOTI_COLOR = "com.callalin.nxgcmnoti.color";
    public static final String KEY_NOTI_GROUP = "com.callalin.nxgcmnoti.group";
    public static final String KEY_NOTIFICATION_SUMMARY_CONTENT = "com.callalin.nxgcmnoti.summary";

    /**
     * Remote pushes carry their text under body and local pushes under message; NXNotification
     * picks one by the isLocalPush flag.
     */
    public static final String KEY_MESSAGE = "body";
    public static final String KEY_LOCAL_MESSAGE = "message";

    public static final String KEY_SUBJECT = "title";

    /**
     * msgType is parsed to an int and compared with the manifest group, and onMessageReceived
     * drops any payload lacking senderNPSN.
     */
    public static final String KEY_TYPE = "msgType";
    public static final String KEY_SENDER = "senderNPSN";

    /**
     * meta holds a JSON object whose openStore and force entries choose the tap target and whether
     * a foreground message is posted.
     */
    public static final String KEY_META = "meta";
    public static final String KEY_OPEN_STORE = "openStore";
    public static final String KEY_FORCE = "force";
    public static final String KEY_STORE_URL = "com.callalin.nxgcmnoti.store.url";
    /**
     * Under this extra the whole remote payload Bundle is attached to the tap intent.
     */
    public static final String TOY_PUSH_CLICK_EVENT_EXTRA = "toy_push_click_event_extra";

    /**
     * Id 1 is reserved for the group summary, so posted notifications take ids from
     * NOTIFICATION_ID, which starts one above it.
     */
    public static final int NOTIFICATION_GROUP_SUMMARY_ID = 1;
    public static final String NOTIFICATION_CHANNEL_ID_POSTFIX = "_general_default";

    /**
     * When true, foreground messages go to the notify hook instead of the native forced-only path.
     */
    private boolean isEngine = false;

    /**
     * Static, so every caller of sendNotification in the process draws from one rising sequence of
     * ids.
     */
    public static int NOTIFICATION_ID = NOTIFICATION_GROUP_SUMMARY_ID + 1;
    /**
     * Filled lazily by setChannelIfNeed on first use and reused for every later channel id.
     */
    private static String serviceId;

    /**
     * Leaves isEngine false, so foreground messages are posted only when their meta marks them
     * forced.
     */
    public NXPBaseFcmMessagingService() {
        super();
        ToyLog.d("NXFcmNoti : NXPBaseFcmMessagingService");
    }


    /**
     * The name is only used in the log line.
     */
    public NXPBaseFcmMessagingService(String name, boolean isEngine) {
        super();
        this.isEngine = isEngine;
        ToyLog.d("NXFcmNoti : " + name + " / isEngine : " + isEngine);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Converted first so the filters below can test keys on a Bundle.
        Bundle messageData = getBundleFromRemoteMessage(remoteMessage);

        // When NXPPush is not yet initialized in this process, every helper used later is set up
        // here before the message is handled.
        if (!NXPPush.isIsInitialized()) {

            ToyLog.setupLogcatLogger(this);

            NXPPush.initialize(this);

            NXToyRequestPostman.getInstance().initialize(this);
            NXToySessionManager.getInstance().initialize(this);
            NXToyCommonPreferenceController.getInstance().initialize(this);

            NXPActivityLifecycleCallbackManager.getInstance().registerToApplication(this.getApplication());
        }

        // Payloads that are empty, lack a sender, or arrive while the push service version is 1
        // are dropped before onPushReceive is reached.
        if (messageData.isEmpty() || !messageData.containsKey(KEY_SENDER) || NXPPush.getPushServiceVersion() == 1) {
            return;
        }

        NXNotification notification = new NXNotification(this, messageData);

        int notiGroup = notification.type;

        // A positive type must equal the manifest group, which defaults to 2; e.g. type 3 against
        // group 2 is dropped, while type 0, a negative type or an unparsable one passes.
        if (notiGroup > 0 && getNotiGroup(this) != notiGroup)
            return;

        // Returns false whenever the screen is off, so such messages take the background path.
        boolean isRunningForeground = isRunningForeground(this);

        if (isRunningForeground) { // 포그라운드 일때 타입 별 분기 처리

            ToyLog.d("NXFcmNoti : Running Foreground");

            if (isEngine) { // 엔진사용 시
                ToyLog.d("NXFcmNoti : Engine sendNotification / isEngine : " + isEngine + " messageData:" + messageData);
                // In this class notify only logs; subclasses decide what an engine app shows.
                notify(notification, messageData);
            } else { // 엔진을 사용안하는 네이티브 타입 처리
                ToyLog.d("NXFcmNoti : Native App");
                // Native apps in the foreground get a notification only for forced messages;
                // others reach the app solely through onPushReceive.
                if (notification.isForce) {
                    NXPBaseFcmMessagingService.sendNotification(this, notification, messageData, true);
                }
            }
        } else { // 백그라운드에서 무조건 처리
            ToyLog.d("NXFcmNoti : Background messageData: length" + messageData.keySet().size() + "  messageData:" + messageData);
            // In the background every message that passed the filters is posted.
            NXPBaseFcmMessagingService.sendNotification(this, notification, messageData, true);
        }

        // Runs for each message that passed the filters, whether or not a notification was posted.
        NXPPush.onPushReceive(this, messageData, isRunningForeground);
    }

    /**
     * Hook for engine subclasses; the base version posts nothing.
     */
    protected void notify(NXNotification notification, Bundle messageData) {
        ToyLog.d("NXFcmNoti : Call Engine sendNotification");
    }

    /**
     * Copies each data entry as a string and adds the message id under google.message_id when
     * present.
     */
    private Bundle getBundleFromRemoteMessage(RemoteMessage remoteMessage) {
        final Bundle messageData = new Bundle();

        Map<String, String> data = remoteMessage.getData();
        for (Map.Entry<String, String> dataValue : data.entrySet()) {
            messageData.putString(dataValue.getKey(), dataValue.getValue());
        }

        if (NXStringUtil.isNotNull(remoteMessage.getMessageId())) {
            messageData.putString("google.message_id", remoteMessage.getMessageId());
        }

        return messageData;
    }

    /**
     * The id is taken from the counter before the intent is built, so a failed launcher class
     * lookup still consumes an id while posting nothing.
     */
    @SuppressLint("NewApi")
    protected static void sendNotification(Context context, NXNotification notification, Bundle bundle, boolean isRemote) {
        ToyLog.d("Context :" + context + ", sendNotification notification:" + notification + ",  bundle:" + bundle + ", isRemotePush:" + isRemote);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notificationId = NOTIFICATION_ID;
        NOTIFICATION_ID++;

        Intent intent;

        try {

            // With openStore set, the tap opens the manifest store URL; without that meta-data it
            // falls back to the launcher activity, as in the non-store case.
            if (notification.doOpenStore) {
                Uri storeURI = getStoreUri(context);
                if (storeURI != null) {
                    intent = new Intent(Intent.ACTION_VIEW, storeURI);
                } else {
                    intent = new Intent(context, Class.forName(getMainActivity(context)));
                }
            } else {
                intent = new Intent(context, Class.forName(getMainActivity(context)));
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Only remote pushes attach the payload; local pushes open the activity without it.
        if (isRemote)
            intent.putExtra(TOY_PUSH_CLICK_EVENT_EXTRA, bundle);

        // The notification id is also the request code, so each notification keeps its own
        // PendingIntent and extras instead of sharing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);
        // The large icon is decoded from the app's launcher icon resource.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);

        // The channel is left null here and set later by setChannelIfNeed on Oreo and above;
        // lights blink 1000 ms on and 1000 ms off in the notification color.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, null)
                .setSmallIcon(notification.iconResource)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message))
                .setAutoCancel(true)
                .setLights(notification.color, 1000, 1000)
                .setContentIntent(pendingIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(notification.subject)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(notification.message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Every notification shares the package name as its group key, so the summary at id 1
            // can bundle them.
            builder.setGroup(context.getPackageName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // NoSuchMethodError is caught because the support library present at runtime may
                // lack setColor; the notification is still posted without the category and color.
                builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                        .setColor(notification.color);
            } catch (NoSuchMethodError e) {
                ToyLog.d("NXFcmNoti : current android-support-v4.jar is not included setColor Methods. upgrade v4 jar file.");
            }
        }

        // Must run before build so the built notification carries the channel id on Oreo and
        // later.
        setChannelIfNeed(notificationManager, builder, context);

        notificationManager.notify(notificationId, builder.build());

        try {
            // Runs after the new notification is posted so that it is counted among the active
            // ones.
            updateNotificationSummary(notificationManager, notification, context);
        } catch (Exception e) {
            ToyLog.d("NXFcmNoti : Current android SDK version is not included setGroupSummary Methods.");
        }
    }

    /**
     * Builds the notification from a local bundle and posts it in either foreground state without
     * the payload extra.
     */
    public static void onLocalPush(Context context, Bundle bundle) {

        NXNotification notification = new NXNotification(context, bundle);

        if (isRunningForeground(context))
            sendNotification(context, notification, bundle, false);
        else
            sendNotification(context, notification, bundle, false);
    }

    /**
     * Counts active notifications other than the summary; with two or more it posts or replaces
     * the summary at id 1, otherwise it cancels it. E.g. ids 1, 2 and 3 active gives 3 - 1 = 2, so
     * the summary stays.
     */
    protected static void updateNotificationSummary(NotificationManager notificationManager, NXNotification notification, Context context) {
        //Note Only For AndroidN Use
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;

        if (validNotificationCount(notificationManager, NOTIFICATION_GROUP_SUMMARY_ID) > 1) {

            // Comes from manifest meta-data, falling back to ApplicationInfo.name.
            String summaryContent = getNotificationSummaryContent(context);

            NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, null)
                    .setSmallIcon(notification.iconResource)
                    .setStyle(new NotificationCompat.BigTextStyle().setSummaryText(summaryContent))
                    .setGroup(context.getPackageName())
                    .setGroupSummary(true);

            // The summary needs the same channel as its children on Oreo and later.
            setChannelIfNeed(notificationManager, summaryNotificationBuilder, context);

            Notification summaryNotification = summaryNotificationBuilder.build();
            notificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, summaryNotification);
        } else {
            notificationManager.cancel(NOTIFICATION_GROUP_SUMMARY_ID);
        }
    }

    /**
     * Note: Only For API Level 26 Use.
     * @param notificationManager The NotificationManager.
     * @param notificationBuilder NotificationCompat.Builder type instance.
     * @param context The Context.
     */
    private static void setChannelIfNeed(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, Context context) {

        // If the version is under O(Oreo, api 26) version, it need not to check or create notification channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // The service id can use to channel id.
        if (NXStringUtil.isNull(serviceId)) {
            // loadServiceId throws IllegalArgumentException when neither manifest key yields an
            // id, and that exception propagates out of sendNotification.
            serviceId = loadServiceId(context);
        }

        // E.g. service id 1234 gives the channel id 1234_general_default.
        String channelId = serviceId + NOTIFICATION_CHANNEL_ID_POSTFIX;

        boolean hasChannel = false;
        // A linear scan for an exact id match decides whether the channel must be created.
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        for (NotificationChannel eachChannel :notificationChannels) {
            if (eachChannel.getId().equals(channelId)) {
                hasChannel = true;
                break;
            }
        }

        if (!hasChannel) {
            // If the notification channel does not exist, Create a new notification channel.
            CharSequence name = "General Notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // The channel is created once with high importance, lights and vibration; later calls
            // only reuse its id.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setChannelId(channelId);

    }

    // Check Whether Exist notification in Android Notification Center and Validate Count
    // Used in Notification Grouping only Android N or upper
    private static int validNotificationCount(NotificationManager notificationManager, int excludeId) {
        // Stays -1 on API 23 and below or when the array is null, so updateNotificationSummary
        // treats it as not more than one and verifyNotificationGroup as not zero.
        int count = -1;

        // Note: Only above Android Marshmallow(API level 23)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            StatusBarNotification activeNotifications[] = notificationManager.getActiveNotifications();

            if (activeNotifications != null) {
                count = activeNotifications.length;

                // Subtracts only the first match; e.g. four active notifications including id 1
                // give 3.
                for (StatusBarNotification eachNotification : activeNotifications) {
                    if (eachNotification.getId() == excludeId) {
                        count -= 1;
                        break;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Prefers the first dot-separated segment of the ServiceKey meta-data, otherwise uses
     * NPAServiceID with every NPA_ substring removed, and throws IllegalArgumentException when
     * neither yields an id.
     */
    private static String loadServiceId(Context context) {
        String serviceKey = NXApplicationUtil.getAppMetaDataTypeString(context, "com.callalin.platform.ServiceKey");
        String serviceId = NXApplicationUtil.getAppMetaDataTypeString(context, "NPAServiceID");

        if (NXStringUtil.isNotNull(serviceKey)) {
            // split takes a regex, so the dot is escaped; e.g. 11.x.y gives three segments and
            // returns 11.
            String[] keysForService = serviceKey.split("\\.");

            // Check the serviceKey string.

            // The serviceKey string is below format.
            // EX) 2003.NDg1MaY5dDUz.toy

            if (keysForService.length < 3) {
                throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
            }
            String keyServiceId = keysForService[0];

            if (NXStringUtil.isNull(keyServiceId)) {
                throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
            }

            return keyServiceId;

        } else if (NXStringUtil.isNotNull(serviceId)) {
            // Fall back to the NPAServiceID meta-data.

            // The NPAServiceID may be either "NPA_2003" or "2003".

            serviceId = serviceId.replace("NPA_", "");

            // E.g. NPA_2003 and 2003 both become 2003, while NPA_ alone leaves nothing and throws.
            if (NXStringUtil.isNull(serviceId)) {
                throw new IllegalArgumentException("Check the 'NPAServiceID' meta-data in AndroidManifest.xml. format ex) NPA_2003 ");
            }

            return serviceId;
        }

        throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
    }

    /**
     * Clears a summary left behind with no children; on API 23 and below the count is -1, so
     * nothing is cancelled.
     */
    public static void verifyNotificationGroup(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (NXPBaseFcmMessagingService.validNotificationCount(notificationManager, NXPBaseFcmMessagingService.NOTIFICATION_GROUP_SUMMARY_ID) == 0) {
            notificationManager.cancel(NXPBaseFcmMessagingService.NOTIFICATION_GROUP_SUMMARY_ID);
        }
    }

    /**
     * Post-increments the counter and skips the summary id; e.g. a counter at 1 returns 2 and
     * leaves 3.
     */
    private int getNewNotificationId() {

        int notificationId = NOTIFICATION_ID++;

        if (notificationId == NOTIFICATION_GROUP_SUMMARY_ID) {
            notificationId = NOTIFICATION_ID++;
        }

        return notificationId;
    }

    //앱이 실행중인지 체크
    protected static boolean isRunningForeground(Context context) {

        ToyLog.d("build version:" + Build.VERSION.SDK_INT);

        // A screen that is off counts as background even if the app's activity is on top.
        if (!isScreenOn(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop this is true only when the launcher activity itself tops the task;
            // any other activity of the app reads as background.
            return getMainActivity(context).equals(getTopActivity(context));
        } else {
            return isRunningForegroundOverLolipop(context);

        }
    }

    /**
     * Uses isInteractive on API 20 and later and the older isScreenOn before it.
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    /**
     * True when any process with foreground importance lists this package; a null or empty process
     * list gives false.
     */
    public static boolean isRunningForegroundOverLolipop(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager
                .getRunningAppProcesses();
        if (runningProcesses != null && runningProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    continue;
                }
                for (String packageName : processInfo.pkgList) {
                    if (packageName.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns an empty string when no task is reported or a SecurityException occurs, so the
     * pre-Lollipop comparison yields false.
     */
    public static String getTopActivity(Context context) {

        String topActivity = "";

        ActivityManager manager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> info = manager.getRunningTasks(1);
            if (null != info && info.size() > 0) {
                topActivity = info.get(0).topActivity.getClassName();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return topActivity;
    }

    /**
     * Precondition: the package must declare a launchable activity, because the launch intent is
     * dereferenced directly; its class name is later loaded with Class.forName.
     */
    private static String getMainActivity(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName).getComponent().getClassName();
    }

    /**
     * Defaults to 2 when the meta-data or key is absent; a non-integer value would raise
     * ClassCastException.
     */
    protected static int getNotiGroup(Context context) {
        Bundle metaData = getApplicationMeta(context);
        if (null != metaData) {
            Object value = metaData.get(KEY_NOTI_GROUP);
            if (null != value) {
                return (Integer) value;
            } else {
                ToyLog.d("NXFcmNoti : Missing " + KEY_NOTI_GROUP + " value in AndroidManifest.xml");
            }
        }
        return 2;
    }

    private static String getNotificationSummaryContent(Context context) {

        Bundle metaData = getApplicationMeta(context);
        if (null != metaData) {
            Object value = metaData.get(KEY_NOTIFICATION_SUMMARY_CONTENT);
            if (null != value) {
                return (String) value;
            } else {
                ToyLog.d("NXFcmNoti : Missing " + KEY_NOTIFICATION_SUMMARY_CONTENT + " value in AndroidManifest.xml");
            }
        }

        return context.getApplicationInfo().name;
    }

    /**
     * Returns null when the key is absent, which makes sendNotification fall back to the launcher
     * activity.
     */
    private static Uri getStoreUri(Context context) {
        Bundle metaData = getApplicationMeta(context);
        if (null != metaData) {
            Object value = metaData.get(KEY_STORE_URL);
            if (null != value) {
                return Uri.parse((String) value);
            } else {
                ToyLog.d("NXFcmNoti : Missing " + KEY_STORE_URL + " value in AndroidManifest.xml");
            }
        }
        return null;
    }

    /**
     * Queried again on each call; returns null when the lookup fails or the app has no meta-data,
     * and each caller then uses its own default.
     */
    private static Bundle getApplicationMeta(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * Joins the lines with a newline between them and none after the last.
     */
    private static String read(String fileName) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(fileName));

        String line = br.readLine();

        sb.append(line);
        while ((line = br.readLine()) != null) {
            sb.append('\n');
            sb.append(line);
        }

        br.close();

        return sb.toString();
    }

    /**
     * Built once per message from its Bundle; sendNotification and notify read only its fields.
     */
    protected static class NXNotification {

        /**
         * A type of 0 disables the group filter, and sender stays 0 for local pushes or unparsable
         * values.
         */
        public int type = 0;
        public int color = 0;
        public Spanned message = null;
        public Spanned subject = null;
        public boolean isForce = false;
        /**
         * Raw meta JSON forwarded to engines; it becomes null when the payload has no meta key,
         * because the initializer is overwritten.
         */
        public String metaString = "";
        public long sender = 0;
        public int iconResource = 0;
        public Map<String, Object> metaMap = null;

        public boolean doOpenStore = false;

        public NXNotification(Context context, Bundle messageData) {

            metaString = messageData.getString(KEY_META);
            metaMap = new HashMap<>();
            // Malformed JSON leaves the map empty; only top-level keys are copied, keeping their
            // JSON value types.
            if (NXStringUtil.isNotNull(metaString)) {
                try {
                    JSONObject metaJson = new JSONObject(metaString);
                    Iterator<String> keys = metaJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Object value = metaJson.get(key);
                            metaMap.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            color = getNotiColor(context);
            iconResource = getNotiIconResource(context);

            type = getIntFromString(messageData.getString(KEY_TYPE));

            // force and openStore must be JSON booleans; a string such as "true" would raise
            // ClassCastException, while absence means false.
            Boolean isForce = (Boolean) metaMap.get(KEY_FORCE);
            this.isForce = isForce != null && isForce;

            Boolean doOpenStore = (Boolean) metaMap.get(KEY_OPEN_STORE);
            this.doOpenStore = doOpenStore != null && doOpenStore;

            String messageTitle = messageData.getString(KEY_SUBJECT);

            String parseMessage = "";

            // The title may contain HTML; without one, the app label is used.
            if (NXStringUtil.isNotNull(messageTitle)) {
                subject = fromHtml(messageTitle);
            } else {
                subject = new SpannableString(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            }

            // A case-insensitive "true" in isLocalPush selects the local message key and skips
            // sender parsing, so local notifications keep sender 0.
            if (Boolean.parseBoolean(messageData.getString("isLocalPush"))) {
                parseMessage = messageData.getString(KEY_LOCAL_MESSAGE, "");
            } else {
                sender = getLongFromString(messageData.getString(KEY_SENDER));
                parseMessage = messageData.getString(KEY_MESSAGE, "");
            }

            message = fromHtml(parseMessage);
        }

        private Spanned fromHtml(String message) {
            // Legacy mode on N and later matches the older single-argument parsing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(message);
            }
        }

        /**
         * Falls back to a fixed opaque color when the manifest gives none.
         */
        private int getNotiColor(Context context) {

            Bundle metaData = getApplicationMeta(context);

            if (null != metaData) {
                Object value = metaData.get(KEY_NOTI_COLOR);
                if (null != value) {
                    return (Integer) value;
                } else {
                    ToyLog.d("NXFcmNoti : Missing " + KEY_NOTI_COLOR + " value in AndroidManifest.xml");
                }
            }

            return Color.parseColor("#ff0aa0d2");
        }

        /**
         * Falls back to the app's launcher icon when the manifest names no icon.
         */
        private int getNotiIconResource(Context context) {
            Bundle metaData = getApplicationMeta(context);
            if (null != metaData) {
                Object value = metaData.get(KEY_NOTI_ICON);
                if (null != value) {
                    return (Integer) value;
                } else {
                    ToyLog.d("NXFcmNoti : Missing " + KEY_NOTI_ICON + " value in AndroidManifest.xml");
                }
            }
            return context.getApplicationInfo().icon;
        }

        /**
         * Any parse failure yields 0; e.g. "7" gives 7, while null, "abc" or "3000000000" give 0.
         */
        private int getIntFromString(String value) {
            int result = 0;
            try {
                result = Integer.parseInt(value);
            } catch (Exception exception) {
                ToyLog.d(exception.getMessage());
            }

            return result;
        }

        /**
         * Same rule for longs: null or non-numeric input gives 0.
         */
        private long getLongFromString(String value) {

            long result = 0;
            try {
                result = Long.parseLong(value);
            } catch (Exception exception) {
                ToyLog.d(exception.getMessage());
            }

            return result;
        }
    }
}
