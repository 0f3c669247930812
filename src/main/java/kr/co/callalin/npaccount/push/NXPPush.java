/*
 * Routes push work to a factory chosen by a version number read from a manifest meta-data entry;
 * each public call builds a fresh factory and hands the work to its service, setting or menu
 * object. initialize stores the application context and registers an activity-start listener that
 * replays push clicks from the launcher activity through onNewIntent. It then reads the version.
 * The registration, policy, menu and receive entry points call initialize lazily first, because
 * both the context and the factory choice depend on it. The last push key passed to registerPush
 * is kept so that setPolicy can send it.
 */
package kr.co.callalin.npaccount.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.callalin.core.log.ToyLog;
import kr.co.callalin.mdev.util.NXStringUtil;

import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackAdapter;
import kr.co.callalin.npaccount.NXPActivityLifecycleCallbackManager;
import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;
import kr.co.callalin.npaccount.push.interfaces.NXPPushFactory;
import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.npaccount.push.v1.NXPPushFactoryV1;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPush
{
    /**
     * Meta-data key looked up in the application's manifest; its value decides which factory
     * createPushFactory builds.
     */
    private static final String PUSH_VERSION_PROPERTY = "com.callalin.platform.push.version";
    public static final int VERSION1 = 1;
    public static final int VERSION2 = 2;
    /**
     * Raw version text from the manifest; it stays null when the key is absent, which
     * getPushServiceVersion treats as version 1.
     */
    private static String pushVersion = null;
    /**
     * Assigned only by registerPush and read by setPolicy; it is null until registerPush has run.
     */
    private static String pushKey;

    /**
     * Holds the application context rather than the caller's, so an activity passed to initialize
     * is not retained here.
     */
    private static Context context = null;

    private static Application.ActivityLifecycleCallbacks lifecycleCallback;
    static private boolean isInitialized = false;

    private NXPPush()
    {

    }

    public static void initialize(@NonNull Context context)
    {
        NXPPush.context = context.getApplicationContext();

        // Repeated initialize calls skip this block, so only one start listener is ever added.
        if(lifecycleCallback == null)
        {
            lifecycleCallback = new NXPActivityLifecycleCallbackAdapter()
            {
                @Override
                public void onActivityStarted(Activity activity)
                {
                    ToyLog.d("onActivityStarted activity:" + activity);

                    // Only the launcher activity forwards its intent to onNewIntent.
                    String launcherActivityName = NXActivityUtil.getLuancherActivityName(activity);
                    String activityName = activity.getClass().getName();
                    // Compares full class names; any other started activity returns here without
                    // touching its intent.
                    if(activityName.equals(launcherActivityName) == false)
                    {
                        ToyLog.d("activity Name:" + activityName + "  launcherActivityName:" + launcherActivityName);
                        return;
                    }

                    // Passes the launcher's current intent on, so a notification click that
                    // started or resumed the app is processed; onNewIntent then clears the extra,
                    // so a later start of the same activity does not repeat it.
                    NXPPush.onNewIntent(activity.getIntent());
                }
            };
            NXPActivityLifecycleCallbackManager.getInstance().addActivityLifecycleCallbacks(lifecycleCallback);
        }
        // Reread on every initialize, but an absent key returns early and leaves any earlier value
        // in place.
        loadPushVersionFromManifest();
        // Set last, so a caller that sees true already has the context, the listener and the
        // version.
        isInitialized = true;
    }

    public static boolean isIsInitialized()
    {
        return isInitialized;
    }

    public static void onNewIntent(Intent intent)
    {
        if(intent == null)
        {
            ToyLog.d("intent extra is null");
            return;
        }

        // Null when the intent carries no push click extra.
        Bundle bundle = intent.getBundleExtra(NXPBaseFcmMessagingService.TOY_PUSH_CLICK_EVENT_EXTRA);

        /*
        The click event extra stays in the intent and could be handled again,
        so it is cleared right after first use.
         */
        intent.putExtra(NXPBaseFcmMessagingService.TOY_PUSH_CLICK_EVENT_EXTRA, new Bundle());

        ToyLog.d("intent extra :" + bundle +" , Context:" + context);

        // An empty bundle is exactly what the clearing step leaves behind, so this check stops a
        // second handling of the same click.
        if(bundle == null || bundle.isEmpty() == true)
        {
            ToyLog.d("skipped the onActivityStarted event.");
            return;
        }

        NXPBaseFcmMessagingService.verifyNotificationGroup(context);

        // A new factory and service are built on each call; no service instance is cached.
        NXPPushService service = NXPPush.createPushFactory().createService();
        ToyLog.d("push click event handled");
        service.handlePushClickEvent(context, bundle);
    }

    public static void registerPush(Context context, String pushKey)
    {
        if(isInitialized == false)
        {
            initialize(context);
        }

        // Stored before registration is requested, so a later setPolicy sends this key.
        NXPPush.pushKey = pushKey;

        NXPPushService service = NXPPush.createPushFactory().createService();
        service.registerPush(context,pushKey);
    }

    public static void getPolicy(Context context, NPListener listener)
    {
        if(isInitialized == false)
        {
            initialize(context);
        }

        NXPPushSetting pushSetting = createPushFactory().createSetting();
        pushSetting.getPolicy(context,listener);
    }

    public static void setPolicy(Context context,NXPPushPolicies policies,NPListener callback)
    {
        if(isInitialized == false)
        {
            initialize(context);
        }

        NXPPushSetting pushSetting = createPushFactory().createSetting();
        // Sends the key saved by registerPush, which is null if registerPush has not run in this
        // process.
        pushSetting.setPolicy(context,policies,pushKey,callback);
    }

    public static void showPushSettingDialog(@NonNull Activity activity, NXPPushMenuOption nxpPushMenuOption, NPListener callback)
    {
        if(isInitialized == false)
        {
            initialize(activity);
        }

        NXPPushFactory factory = createPushFactory();
        NXPPushSetting setting = factory.createSetting();

        // The menu receives a setting object from the same factory, so it works with the settings
        // of the same push version.
        factory.createMenu().showMenu(activity, setting, nxpPushMenuOption, callback);
    }

    /**
     * Accepts the value either as text or as a number, because the manifest can supply meta-data
     * either way; an integer value 2 becomes the string "2". Any other type, missing meta-data or
     * a NameNotFoundException leaves pushVersion unchanged.
     */
    private static void loadPushVersionFromManifest()
    {
        // Load push version from manifest
        PackageManager packageManager = context.getPackageManager();
        try
        {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null)
            {
                Object valueObject = applicationInfo.metaData.get(PUSH_VERSION_PROPERTY);
                if (valueObject == null)
                {
                    return;
                }

                if (valueObject instanceof String)
                {
                    NXPPush.pushVersion = (String) valueObject;
                }
                else if (valueObject instanceof Number)
                {
                    NXPPush.pushVersion = ((Number) valueObject).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    private static NXPPushFactory createPushFactory()
    {
        NXPPushFactory factory;
        // Version 2 selects the V2 factory, and 1 or any other number falls back to V1; for
        // example, a manifest value of 3 yields NXPPushFactoryV1.
        switch(getPushServiceVersion())
        {
            case VERSION1:
                factory = new NXPPushFactoryV1();
                break;

            case VERSION2:
                factory = new NXPPushFactoryV2();
                break;

            default:
                factory = new NXPPushFactoryV1();
        }

        return factory;
    }

    /**
     * Returns 1 when no version was read. Text that is not an integer, such as "v2", throws
     * IllegalArgumentException, which then propagates out of every call that builds a factory.
     */
    public static int getPushServiceVersion()
    {
        int version;

        ToyLog.d("In getPushServiceVersion, pushVersion:" + pushVersion);

        if (NXStringUtil.isNull(pushVersion))
        {
            // 1 is default
            version = VERSION1;
        }
        else
        {
            try
            {
                version = Integer.parseInt(pushVersion);
            }
            catch (NumberFormatException e)
            {
                String message = "In AndroidManfest.xml, " + PUSH_VERSION_PROPERTY + " meta-data value is invalid. :" + e.toString();
                ToyLog.d(message);
                throw new IllegalArgumentException(message);
            }
        }

        return version;
    }

    //Handles a received push event.
    public static void onPushReceive(Context context, Bundle extra, boolean isForeground)
    {
        if(isInitialized == false)
        {
            NXPPush.initialize(context);
        }

        // isForeground is passed through unchanged; the chosen service decides what it means.
        NXPPushFactory factory = createPushFactory();
        NXPPushService pushService = factory.createService();
        pushService.handlePushReceiveEvent(context, extra, isForeground);
    }
}
