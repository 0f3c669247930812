package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.session.NXToySessionManager;

import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.toy.api.request.NXToyGetPolicyRequest;
import kr.co.callalin.toy.api.request.NXToyPushAgreementRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyValidatePolicyRequest;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The SDK's entry for a game. getInstance(Activity) starts the SDK once: the logcat logger,
 * preferences and session from the manifest's service key, the request postman and the locale
 * manager, push, and the SDK's activity callbacks with the application.
 */
public class NPAccount {
    private static volatile NPAccount instance;

    public String serviceID;

    private NPAccount(Context context) {
        ToyLog.setupLogcatLogger(context);
        NXToyCommonPreferenceController.getInstance().initialize(context);
        NXToySessionManager.getInstance().initialize(context);
        NXToyRequestPostman.getInstance().initialize(context);
        NXToyLocaleManager.initialize(context);
        NXPActivityLifecycleCallbackManager.getInstance().registerToApplication((Application) context);
        // Registers the push click callback before the launcher activity starts.
        NXPPush.initialize(context);
        // The service title the SDK's screens show is the game's own name, its application label.
        NXToyCommonPreferenceController.getInstance().setServiceTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

        serviceID = NXToySessionManager.getInstance().getSession().getServiceId();
        ToyLog.d("NPAccount started. serviceID : " + serviceID);
    }

    /**
     * Null until getInstance(Activity) has started the SDK.
     */
    public static NPAccount getInstance() {
        return instance;
    }

    public static NPAccount getInstance(Activity activity) {
        if (instance == null) {
            synchronized (NPAccount.class) {
                if (instance == null) {
                    instance = new NPAccount(activity.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A service of the global platform carries a client id in its service key; a service known only
     * by its NPAServiceID has none.
     */
    public boolean isGlobal() {
        return NXStringUtil.isNotNull(NXToyCommonPreferenceController.getInstance().getClientID());
    }

    public NXLocale.LOCALE getLocale() {
        return NXToyLocaleManager.getInstance().getLocale();
    }

    public NXLocale.COUNTRY getCountry() {
        return NXToyLocaleManager.getInstance().getCountry();
    }

    public int getLoginType() {
        return NXToySessionManager.getInstance().getSession().getType();
    }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode, String guideMessage, final NPRuntimePermissionListener listener) {
        NXRuntimePermissionManager.getInstance().requestPermissions(activity, permissions, requestCode, guideMessage, new NXRuntimePermissionListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                listener.onResult(requestCode, permissions, grantResults);
            }
        });
    }

    public void getPolicy(String type, NPListener listener) {
        NXToyGetPolicyRequest request = new NXToyGetPolicyRequest(type);
        request.setListener(toRequestListener(listener));
        request.execAsync();
    }

    public void validatePolicy(int policyCode, Map<String, Object> params, NPListener listener) {
        NXToyValidatePolicyRequest request = new NXToyValidatePolicyRequest(policyCode, params);
        request.setListener(toRequestListener(listener));
        request.execAsync();
    }

    /**
     * 1 turns push on, 0 off. The choice the server confirmed is kept as the push agree preference.
     */
    public void setPushAgreement(final int agree, final NPListener listener) {
        NXToyPushAgreementRequest request = new NXToyPushAgreementRequest(agree == 1);
        request.setListener(new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    NXToyCommonPreferenceController.getInstance().setPushAgree(agree);
                }
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
        request.execAsync();
    }

    private static NXToyRequestListener toRequestListener(final NPListener listener) {
        return new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        };
    }
}
