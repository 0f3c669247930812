/*
 * Turns GCM push bundles and local push bundles into status-bar notifications for the host app.
 * onHandleIntent parses the extras into an NXNotification and drops a message whose positive type
 * differs from the manifest group. It then posts a notification, unless the launcher activity is
 * on top of an interactive screen. In that case it hands the message to notify() in engine mode,
 * or posts it only when forced. sendNotification takes ids from the shared static NOTIFICATION_ID
 * counter and, above Android M, keeps one group summary in step with the active notifications.
 * Manifest meta-data supplies the group, color, icon, store URL and summary text.
 */
package kr.co.callalin.npaccount.gcm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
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

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kr.co.callalin.mdev.log.NXLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NXBaseGcmIntentService extends IntentService{
    public final static String Version = "1.2.1";
    /**
     * Fixed id of the group summary; per-message ids start from NOTIFICATION_ID, which begins at
     * 2, so the first ids stay clear of it.
     */
    public static final int NOTIFICATION_GROUP_SUMMARY_ID = 1;

    /**
     * Application meta-data keys read from the manifest; each lookup falls back to a default when
     * its key is missing.
     */
    public static final String KEY_STORE_URL = "com.callalin.nxgcmnoti.store.url";
    public static final String KEY_NOTIFICATION_SUMMARY_CONTENT = "com.callalin.nxgcmnoti.summary";
    public static final String KEY_NOTI_GROUP = "com.callalin.nxgcmnoti.group";
    public static final String KEY_NOTI_COLOR = "com.callalin.nxgcmnoti.color";
    public static final String KEY_NOTI_ICON = "com.callalin.nxgcmnoti.icon";

    /**
     * Payload keys: message, meta, msgType and senderNPSN are read from the bundle itself, while
     * subject, force and openStore are read from the JSON object carried under meta.
     */
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_SENDER = "senderNPSN";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_FORCE = "force";
    public static final String KEY_META = "meta";
    public static final String KEY_OPEN_STORE = "openStore";
    public static final String KEY_TYPE = "msgType";

    /**
     * Used by getForegroundApp to split a uid into an app id and a user number.
     */
    private static final int AID_APP = 10000;
    private static final int AID_USER = 100000;
    /**
     * When true, foreground messages go to notify() instead of being posted; set only through the
     * two-argument constructor.
     */
    private boolean isEngine = false;
    /**
     * Shared counter read and advanced by each sendNotification call; being static, it starts
     * again at 2 whenever the class is loaded in a new process.
     */
    public static int NOTIFICATION_ID = 2;
    NotificationCompat.Builder builder;

    /**
     * Uses a fixed worker name with engine mode off, so foreground messages are posted only when
     * forced.
     */
    public NXBaseGcmIntentService() {
        super("NXBaseGcmIntentService");
        NXLog.debug("NXGcmNoti : NXBaseGcmIntentService");
    }

    /**
     * Lets a subclass choose the worker name and switch on engine mode.
     */
    public NXBaseGcmIntentService(String name, boolean isEngine) {
        super(name);
        this.isEngine = isEngine;
        NXLog.debug("NXGcmNoti : " + name + " / isEngine : " + isEngine);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        NXLog.debug("NXGcmNoti : Native onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular GCM messages are handled; other message types are ignored.
            if ("gcm".equals(messageType)) {
                NXNotification msg = new NXNotification(this, extras);
                // A type of 0, as when msgType is absent, passes in every app; a positive type
                // must equal the manifest group, which defaults to 2. Example: msgType "3" with no
                // group meta-data gives 3 != 2, so the message is dropped.
                if(msg.type > 0 && this.getNotiGroup(this) != msg.type){
                    NXBaseGcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                // Foreground means the screen is interactive and the top task's top activity is
                // the launcher activity; any other activity of this app on top counts as
                // background.
                boolean isRunningForeground = isRunningForeground(this);
                if (isRunningForeground) {
                    NXLog.debug("NXGcmNoti : Running Foreground");
                    if (isEngine) {
                        NXLog.debug("NXGcmNoti : Engine sendNotification / isEngine : " + isEngine);
                        // The base notify only logs, so in engine mode a subclass must override it
                        // for anything to be shown.
                        notify(msg);
                    } else {
                        NXLog.debug("NXGcmNoti : Native App");
                        // Outside engine mode, a foreground message without force in its meta is
                        // dropped with no notification.
                        if (msg.isForce) {
                            sendNotification(this, msg);
                        }
                    }
                } else {
                    NXLog.debug("NXGcmNoti : Background");
                     sendNotification(this, msg);
                }
            }
        }
        // Must run on every path, including ignored messages, or the wakeful receiver's wake lock
        // is never released; the early return above releases it too.
        NXBaseGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Hook called by onHandleIntent only for foreground messages in engine mode; this default
     * shows nothing.
     */
    protected void notify(NXNotification msg) {
        NXLog.debug("NXGcmNoti : Call Engine sendNotification");
    }

    /**
     * Parses a bundle with the same keys as a push and posts it whether or not the app is in the
     * foreground; the message type is not checked against the group here.
     */
    public static void onLocalPush(Context context, Bundle bundle){
        NXNotification msg = new NXNotification(context, bundle);
        boolean isRunningForeground = isRunningForeground(context);
        if(isRunningForeground){
            sendNotification(context, msg);
        }else{
            sendNotification(context, msg);
        }
    }


    /**
     * Builds and posts one notification, then refreshes the group summary above Android M.
     */
    @SuppressLint("NewApi")
	protected static void sendNotification(Context ctx,  NXNotification nxNotification) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is taken before anything can fail, so an early return still uses up a number; the
        // same id is the PendingIntent request code, which keeps each notification's tap intent
        // distinct.
        int curNotiID = NOTIFICATION_ID;
        NOTIFICATION_ID ++;
        Intent intent = null;

        try {
            // openStore opens the manifest store URL with ACTION_VIEW; with no URL configured it
            // falls back to the launcher activity, like an ordinary message.
            if(nxNotification.doOpenStore == true){
            	Uri uri = getStoreUri(ctx);
            	if(uri != null){
                	intent = new Intent(Intent.ACTION_VIEW, uri);
            	}else{
            		intent = new Intent(ctx, Class.forName(getMainActivity(ctx)));
            	}
            }else{
            	intent = new Intent(ctx, Class.forName(getMainActivity(ctx)));
            }
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            return;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, curNotiID, intent, 0);
        // The app icon, decoded as a bitmap, is the large icon; the small icon comes from
        // meta-data or the app icon.
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getApplicationInfo().icon);

        // Icon and color come from NXNotification's meta-data lookups; the light blinks one second
        // on and one second off, and the big-text style shows the full message when expanded.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(nxNotification.iconResource)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(nxNotification.message))
                .setAutoCancel(true)
                .setLights(nxNotification.color, 1000, 1000)
                .setContentIntent(contentIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(nxNotification.subject)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(nxNotification.message);

        // Grouping by package name lets the summary from updateNotificationSummary gather these
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mBuilder.setGroup(ctx.getPackageName());
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The catch covers an older support library without setColor, which fails at run time
            // with NoSuchMethodError.
            try{
                mBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION)
                        .setColor(nxNotification.color);
            }catch(NoSuchMethodError e){
                NXLog.debug("NXGcmNoti : current android-support-v4.jar is not included setColor Methods. upgrade v4 jar file.");
            }
        }

        Notification noti = mBuilder.build();

        // Posted before the summary update, so the active list counted there already includes this
        // notification.
        mNotificationManager.notify(curNotiID, noti);
        // Same version check as inside updateNotificationSummary.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try{
                updateNotificationSummary(mNotificationManager , nxNotification, ctx);
            }catch (NoSuchMethodError e){
                NXLog.debug("NXGcmNoti : Current android SDK version is not included setGroupSummary Methods.");
            }
        }
    }

   /**
    * Keeps one summary at NOTIFICATION_GROUP_SUMMARY_ID while more than one of the app's
    * notifications is active, and cancels it otherwise. Example: the first message leaves one
    * active entry, so there is no summary; a second makes two, so one is posted; a third then sees
    * four entries, minus the summary, giving 3.
    */
   protected static void updateNotificationSummary(NotificationManager mNotificationManager , NXNotification nxnoti, Context ctx) {
       if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = mNotificationManager.getActiveNotifications();
            int numberOfNotifications = activeNotifications.length;
    
            for (StatusBarNotification notification : activeNotifications) {
                // getActiveNotifications lists this app's own notifications, so any of them
                // counts, not only those posted here.
                if (notification.getId() == NOTIFICATION_GROUP_SUMMARY_ID) {
                    numberOfNotifications--;
                    break;
                }
            }
    
            if (numberOfNotifications > 1) {
                // Text comes from meta-data, or from ApplicationInfo.name when the key is absent.
                final String notificationContent = getNotificationSummaryContent(ctx);
    
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                        .setSmallIcon(nxnoti.iconResource)
                        .setStyle(new NotificationCompat.BigTextStyle().setSummaryText(notificationContent))
                        .setGroup(ctx.getPackageName())
                        .setGroupSummary(true);
    
                final Notification notification = builder.build();
                mNotificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, notification);
            } else {
                mNotificationManager.cancel(NOTIFICATION_GROUP_SUMMARY_ID);
            }
        }
    }    

    /**
     * Draws from the same counter as sendNotification but steps past the summary id. Example: a
     * counter at 1 returns 2 and leaves 3.
     */
    private int getNewNotificationId(){
        int notificationId = NOTIFICATION_ID;
        NOTIFICATION_ID++;
        if(notificationId == NOTIFICATION_GROUP_SUMMARY_ID){
            notificationId = NOTIFICATION_ID;
            NOTIFICATION_ID++;
        }
        return notificationId;
    }


    /**
     * Needs an interactive screen and a top activity class name equal to the launcher's; with the
     * screen off it returns false even when the app is on top.
     */
    protected static boolean isRunningForeground (Context context) {
        NXLog.debug("build version:" + Build.VERSION.SDK_INT);
        
        return isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context));
    }


  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  public static boolean isScreenOn(Context context) {
    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
   
    // Lollipop and later use isInteractive; earlier versions use the older isScreenOn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
       return pm.isInteractive();
    else return pm.isScreenOn();
  }

    /**
     * Returns the first package name of the first running process entry, or null when either list
     * is empty; the result is a package name, not an activity.
     */
    public static String getTopActivityL(Context con) {

        ActivityManager am = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);

        List< ActivityManager.RunningAppProcessInfo > taskInfo = am.getRunningAppProcesses();

        if(taskInfo.size() > 0) {

            ActivityManager.RunningAppProcessInfo pInfo = taskInfo.get(0);

            if(pInfo.pkgList.length > 0) {

                return pInfo.pkgList[0].toString();

            }
        }

        return null;
    }


	public static String getTopActivity(Context con){
		// getRunningTasks(1) yields at most the top task; with none (a process the push started)
		// there is no top activity.
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)con.getSystemService(
			    Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		if (tasks.isEmpty()) return "";
		// The front task's top activity, reduced to its fully qualified class name for comparison
		// with getMainActivity.
		ComponentName componentName = tasks.get(0).topActivity;

		return componentName.getClassName();
    }

    /**
     * Class name of the package's launch intent component; sendNotification opens this class and
     * isRunningForeground compares against it.
     */
    private static String getMainActivity(Context ctx){
        String pName = ctx.getPackageName();
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pName);
        return launchIntent.getComponent().getClassName();
    }

    /**
     * Returns 2 when meta-data or the key is missing; a stored value that isn't an Integer makes
     * the cast throw ClassCastException.
     */
    protected static int getNotiGroup(Context ctx){
        Bundle meta = getApplicationMeta(ctx);
        if(meta != null){
            Object groupRObj = meta.get(KEY_NOTI_GROUP);
            if(groupRObj != null){
                return (Integer)groupRObj;
            }else{
                NXLog.debug("NXGcmNoti : Missing " +KEY_NOTI_GROUP+" value in AndroidManifest.xml");
            }
        }
        return 2;
    }

    private static String getNotificationSummaryContent(Context ctx){
        Bundle meta = getApplicationMeta(ctx);
        if(meta != null){
            Object summaryRObj = meta.get(KEY_NOTIFICATION_SUMMARY_CONTENT);
            if(summaryRObj != null){
                return (String)summaryRObj;
            }else{
                NXLog.debug("NXGcmNoti : Missing " +KEY_NOTIFICATION_SUMMARY_CONTENT+" value in AndroidManifest.xml");
            }
        }
        return ctx.getApplicationInfo().name;
    }

	/**
	 * A null result makes sendNotification open the launcher activity instead of the store.
	 */
	private static Uri getStoreUri(Context ctx){
		Bundle meta = getApplicationMeta(ctx);
		if(meta != null){
			Object urlRObj = meta.get(KEY_STORE_URL);
			if(urlRObj != null){
				return Uri.parse((String)urlRObj);
			}else{
				NXLog.debug("NXGcmNoti : Missing " +KEY_STORE_URL+" value in AndroidManifest.xml");
			}
		}
		return null;
	}

    /**
     * Null when the app declares no meta-data or the package lookup fails; every getter calls this
     * again rather than caching.
     */
    private static Bundle getApplicationMeta(Context ctx){
        Bundle meta = null;
        try {
            meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return meta;
    }

    /**
     * Parsed view of one push or local bundle plus per-app display settings, built once per
     * message and read by onHandleIntent, sendNotification and notify.
     */
    protected static class NXNotification {
        public int type = 0;
        public int color = 0;
        public Spanned message = null;
        public Spanned subject = null;
        public boolean isForce = false;
        public String metaString = "";
        public long sender = 0;
        public int iconResource = 0;
        public HashMap<String, Object> metaMap = null;
        public boolean doOpenStore = false;

        public NXNotification(Context ctx, Bundle bundle){
            // A missing message becomes empty text; the message is treated as HTML and rendered as
            // styled text.
            String msg = bundle.getString(KEY_MESSAGE);
            if(msg == null)msg ="";
            message = Html.fromHtml(msg);
            // Keeps the raw JSON, which notify implementations can pass on; it stays null when the
            // bundle has no meta.
            metaString = bundle.getString(KEY_META);
            type = getIntFromMetaObj(bundle.get(KEY_TYPE));
            sender = getIntFromMetaObj(bundle.get(KEY_SENDER));

            metaMap = new HashMap<String, Object>();

            // Copies each top-level key of the meta JSON into metaMap; a malformed string leaves
            // metaMap empty, so force and openStore read as false.
            if(metaString != null && metaString.length() > 0) {
                try{
                    JSONObject metaJs = new JSONObject(metaString);

                    for(Iterator<?> iter = metaJs.keys(); iter.hasNext();){
                        String key = (String)iter.next();
                        try
                        {
                            Object value = metaJs.get(key);
                            metaMap.put(key, value);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // The flags may come as JSON booleans or as the strings "true" and "false".
            isForce = Boolean.parseBoolean(String.valueOf(metaMap.get(KEY_FORCE)));

            doOpenStore = Boolean.parseBoolean(String.valueOf(metaMap.get(KEY_OPEN_STORE)));

            // A subject in meta is rendered as HTML and must be a JSON string for the cast;
            // without one the title is the app's label.
            if (metaMap.containsKey(KEY_SUBJECT)) {
                subject = Html.fromHtml((String) metaMap.get(KEY_SUBJECT));
            } else {
                subject = new SpannableString(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
            }

            // Color and icon are looked up in meta-data again for each message.
            color = getNotiColor(ctx);
            iconResource = getNotiIconResource(ctx);
        }

        private int getNotiColor(Context ctx){
            Bundle meta = getApplicationMeta(ctx);
            if(meta != null){
                Object colorRObj = meta.get(KEY_NOTI_COLOR);
                if(colorRObj != null){
                    return (Integer)colorRObj;
                }else{
                    NXLog.debug("NXGcmNoti : Missing " +KEY_NOTI_COLOR+" value in AndroidManifest.xml");
                }
            }
            // Fixed ARGB fallback when no color is configured.
            return Color.parseColor("#ff0aa0d2");
        }

        private int getNotiIconResource(Context ctx){
            Bundle meta = getApplicationMeta(ctx);
            if(meta != null){
                Object iconRObj = meta.get(KEY_NOTI_ICON);
                if(iconRObj != null){
                    return (Integer)iconRObj;
                }else{
                    NXLog.debug("NXGcmNoti : Missing " +KEY_NOTI_ICON+" value in AndroidManifest.xml");
                }
            }
            return ctx.getApplicationInfo().icon;
        }

        /**
         * Accepts an Integer or a String of decimal digits, so "12" gives 12; null or any other
         * type, such as Long, gives 0. A non-numeric string throws NumberFormatException out of
         * the constructor.
         */
        private int getIntFromMetaObj(Object meta){
            int intMeta = 0;
            if(meta != null){
                if(meta.getClass().equals(java.lang.String.class)){
                    intMeta = Integer.parseInt((String)meta);
                }else if (meta.getClass().equals(java.lang.Integer.class)) {
                    intMeta = (Integer)meta;
                }
            }
            return intMeta;
        }
    }

    /**
     * Scans /proc for numeric directories and skips background-scheduled processes, System UI, a
     * fixed band of low uids, negative app ids and any readable non-zero oom_score_adj. Of those
     * left, returns the command line with the lowest oom_score, or null.
     */
    private static String getForegroundApp() {
        File[] files = (new File("/proc")).listFiles();
        int lowestOomScore = Integer.MAX_VALUE;
        String foregroundProcess = null;

        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }

            int pid;
            try {
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }

            try {
                String cGroup = read(String.format("/proc/%d/cgroup", pid));
                String[] lines = cGroup.split("\n");

                if (lines.length != 2) {
                    continue;
                }

                String cpuSubsystem = lines[0];
                String cpuaccctSubsystem = lines[1];

                // Only processes whose second cgroup line ends with their own pid are considered.
                if (!cpuaccctSubsystem.endsWith(Integer.toString(pid))) {
                    continue;
                }

                if (cpuSubsystem.endsWith("bg_non_interactive")) {
                    continue;
                }

                String cmdline = read(String.format("/proc/%d/cmdline", pid));

                if (cmdline.contains("com.android.systemui")) {
                    continue;
                }

                // Example: "2:cpuacct:/uid_10057/pid_1234" splits to "/uid_10057/pid_1234", then
                // "uid_10057", giving uid 10057.
                int uid = Integer.parseInt(
                    cpuaccctSubsystem.split(":")[2].split("/")[1].replace("uid_", ""));
                if (uid >= 1000 && uid <= 1038) {
                    continue;
                }

                // Removes AID_APP, then strips whole AID_USER blocks to count the user. Example:
                // uid 110057 gives 100057, then 57 with user 1; uids below AID_APP go negative and
                // are skipped.
                int appId = uid - AID_APP;
                int userId = 0;
                while (appId > AID_USER) {
                    appId -= AID_USER;
                    userId++;
                }
                if (appId < 0) {
                    continue;
                }

                File oomScoreAdj = new File(String.format("/proc/%d/oom_score_adj", pid));
                if (oomScoreAdj.canRead()) {
                    int oomAdj = Integer.parseInt(read(oomScoreAdj.getAbsolutePath()));
                    if (oomAdj != 0) {
                        continue;
                    }
                }

                // Lowest oom_score wins; on a tie, the first process found is kept.
                int oomscore = Integer.parseInt(read(String.format("/proc/%d/oom_score", pid)));
                if (oomscore < lowestOomScore) {
                    lowestOomScore = oomscore;
                    foregroundProcess = cmdline;
                }

            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
        }
        return foregroundProcess;
    }

    /**
     * Joins the file's lines with '\n' with no trailing newline; an empty file yields the text
     * "null", because the first readLine result is appended unchecked.
     */
    private static String read(String path) throws IOException {
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        output.append(reader.readLine());

        for(String line = reader.readLine(); line != null; line = reader.readLine()) {
            output.append('\n').append(line);
        }

        reader.close();
        return output.toString();
    }

    /**
     * True unless a line of this process's cgroup file ends with bg_non_interactive; any failure
     * while reading also yields true.
     */
    private static boolean isMyProcessInTheForeground() {

        try
        {
            int pid = android.os.Process.myPid();
            String cGroup = read(String.format(Locale.getDefault(), "/proc/%d/cgroup", pid));
            NXLog.debug("cGroup:" + cGroup);

            String[] lines = cGroup.split("\n");

            for (String s : lines)
            {
                if(s.endsWith("bg_non_interactive")){
                    return false;
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

}
