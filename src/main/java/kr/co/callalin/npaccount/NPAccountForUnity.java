package kr.co.callalin.npaccount;

import android.app.Activity;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.session.NXToySessionManager;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.npaccount.jnisupport.NXPUnity;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.plate.NXToyPlateManager;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The SDK for a Unity game (through NPAccountForUnityObject): values for the object's fields, and
 * ExecuteMethod, which runs an SDK call by its name with the values of a JSON object and sends
 * what the call answers to the game object "NPAccount" under the given callback name. A result is
 * sent as its JSON ({"errorCode":0,"errorText":"",...}); a listener's event as
 * {"event":"<listener method>", ...its values}. Calls that answer nothing send nothing.
 */
public class NPAccountForUnity {
    private static final String UNITY_GAME_OBJECT = "NPAccount";

    private static volatile NPAccountForUnity instance;

    private NPAccountForUnity() {
    }

    /**
     * Starts the SDK (NPAccount.getInstance(Activity)) if it has not started yet.
     */
    public static NPAccountForUnity getInstance(Activity activity) {
        NPAccount.getInstance(activity);
        if (instance == null) {
            synchronized (NPAccountForUnity.class) {
                if (instance == null) {
                    instance = new NPAccountForUnity();
                }
            }
        }
        return instance;
    }

    /**
     * The service id the game gives takes the place of the manifest's, for the SDK's requests
     * (the session's service id) and its screens (NPAccount.serviceID).
     */
    public static NPAccountForUnity getInstance(Activity activity, String serviceID) {
        NPAccountForUnity unity = getInstance(activity);
        NXToySessionManager.getInstance().setServiceId(serviceID);
        NPAccount.getInstance().serviceID = serviceID;
        return unity;
    }

    public void showEndingBanner(final Activity activity, final String callbackName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NXBannerManager.getInstance(activity).showEndingBanner(activity, new NPEndingBannerListener() {
                    @Override
                    public void onBannerClick(Activity activity, String landInfo) {
                        sendEvent(callbackName, "onBannerClick", "landInfo", landInfo);
                    }

                    @Override
                    public void onExit(Activity activity) {
                        sendEvent(callbackName, "onExit", null, null);
                    }

                    @Override
                    public void onDismissBanner() {
                        sendEvent(callbackName, "onDismissBanner", null, null);
                    }
                });
            }
        });
    }

    public NXLocale.COUNTRY getCountry() {
        return NPAccount.getInstance().getCountry();
    }

    public NXLocale.LOCALE getLocale() {
        return NPAccount.getInstance().getLocale();
    }

    public int getLoginType() {
        return NPAccount.getInstance().getLoginType();
    }

    public String getUUID() {
        return NXToyCommonPreferenceController.getInstance().getUUID();
    }

    /**
     * The game platform (Google Play games) login is on when the service uses GCID.
     */
    public boolean isEnableGamePlatform() {
        return NXToyCommonPreferenceController.getInstance().getUseGCID();
    }

    /**
     * The device's id is the one the SDK sends with each request as uuid2 (ANDROID_ID).
     */
    public String mapGetNexonDeviceId() {
        return NXToyCommonPreferenceController.getInstance().getUUID2();
    }

    /**
     * The options the game set for the SDK: its login types, a JSON array ("[]" when none).
     */
    public String getNpOptionJsonStr() {
        return NXToyCommonPreferenceController.getInstance().getOptionUseMemberships();
    }

    /**
     * The values the SDK takes from the device when none is set: country and locale, as JSON.
     */
    public String mapGetGlobalDefaultValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("country", NXToyCommonPreferenceController.getInstance().getCountry());
        values.put("locale", NXToyCommonPreferenceController.getInstance().getLocale());
        return NXJsonUtil.toJsonString(values);
    }

    public String getCountryLetterCode() {
        return getCountry().getCountryCode();
    }

    /**
     * <pre>
     * Runs the call methodName with the values of parameterJson (absent: 0, false or null):
     * showPlate {group, params}, showCustomerService {params}, showTermsList {title},
     * showMyAccount {title}, showGameInfo, showBanner {groupCode}, getBanners {groupCode},
     * registerPush {pushKey}, getPolicy, setPolicy {push}, setPushAgreement {agree},
     * showPushSettingDialog {title, pushTitle, smsTitle}.
     * Any other name is answered with an UNKNOWN_METHOD result.
     * </pre>
     */
    public void ExecuteMethod(final Activity activity, final String methodName, final String parameterJson, final String callbackName) {
        ToyLog.d("ExecuteMethod " + methodName + " " + parameterJson + " callback : " + callbackName);
        final JsonObject parameters = NXJsonUtil.fromObject(parameterJson, JsonObject.class);
        final NPListener resultListener = new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                sendToUnity(callbackName, result.toString());
            }
        };

        // Unity calls from its own thread; the SDK's screens are made on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (methodName.equals("showPlate")) {
                    NXToyPlateManager.getInstance(activity).showPlate(activity, getInt(parameters, "group"), getMap(parameters, "params"), plateListener(callbackName));
                } else if (methodName.equals("showCustomerService")) {
                    NXToyPlateManager.getInstance(activity).showCustomerService(activity, getMap(parameters, "params"), plateListener(callbackName));
                } else if (methodName.equals("showTermsList")) {
                    NXToyPlateManager.getInstance(activity).showTermsList(activity, getString(parameters, "title"));
                } else if (methodName.equals("showMyAccount")) {
                    NXToyPlateManager.getInstance(activity).showMyAccount(activity, getString(parameters, "title"));
                } else if (methodName.equals("showGameInfo")) {
                    NXToyPlateManager.getInstance(activity).showGameInfo(activity);
                } else if (methodName.equals("showBanner")) {
                    NXBannerManager.getInstance(activity).showBanner(activity, getInt(parameters, "groupCode"), new NPBannerListener() {
                        @Override
                        public void onFailed(NXToyResult result) {
                            sendToUnity(callbackName, result.toString());
                        }

                        @Override
                        public void onDismissBanner() {
                            sendEvent(callbackName, "onDismissBanner", null, null);
                        }

                        @Override
                        public void onBannerClick(Activity activity, String landInfo) {
                            sendEvent(callbackName, "onBannerClick", "landInfo", landInfo);
                        }
                    });
                } else if (methodName.equals("getBanners")) {
                    NXBannerManager.getInstance(activity).getBanners(getInt(parameters, "groupCode"), resultListener);
                } else if (methodName.equals("registerPush")) {
                    NXPPush.registerPush(activity, getString(parameters, "pushKey"));
                } else if (methodName.equals("getPolicy")) {
                    NXPPush.getPolicy(activity, resultListener);
                } else if (methodName.equals("setPolicy")) {
                    NXPPush.setPolicy(activity, new NXPPushPolicies(getBoolean(parameters, "push")), resultListener);
                } else if (methodName.equals("setPushAgreement")) {
                    NPAccount.getInstance().setPushAgreement(getInt(parameters, "agree"), resultListener);
                } else if (methodName.equals("showPushSettingDialog")) {
                    NXPPushMenuOption option = new NXPPushMenuOption(getString(parameters, "title"), getString(parameters, "pushTitle"), getString(parameters, "smsTitle"));
                    NXPPush.showPushSettingDialog(activity, option, resultListener);
                } else {
                    ToyLog.d("ExecuteMethod unknown method : " + methodName);
                    resultListener.onResult(new NXToyResult(NXToyErrorCode.UNKNOWN_METHOD.getCode(), "Unknown method : " + methodName));
                }
            }
        });
    }

    private static NPPlateListener plateListener(final String callbackName) {
        return new NPPlateListener() {
            @Override
            public void onMetaItemClick(String meta) {
                sendEvent(callbackName, "onMetaItemClick", "meta", meta);
            }
        };
    }

    private static void sendEvent(String callbackName, String event, String name, String value) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("event", event);
        if (name != null) {
            message.put(name, value);
        }
        sendToUnity(callbackName, NXJsonUtil.toJsonString(message));
    }

    private static void sendToUnity(String callbackName, String message) {
        ToyLog.d("to Unity " + callbackName + " : " + message);
        NXPUnity.unitySendMessage(UNITY_GAME_OBJECT, callbackName, message);
    }

    private static int getInt(JsonObject parameters, String name) {
        return parameters != null && parameters.has(name) ? parameters.get(name).getAsInt() : 0;
    }

    private static boolean getBoolean(JsonObject parameters, String name) {
        return parameters != null && parameters.has(name) && parameters.get(name).getAsBoolean();
    }

    private static String getString(JsonObject parameters, String name) {
        return parameters != null && parameters.has(name) ? parameters.get(name).getAsString() : null;
    }

    private static Map<String, Object> getMap(JsonObject parameters, String name) {
        if (parameters == null || !parameters.has(name)) {
            return null;
        }
        return NXJsonUtil.fromObject(parameters.get(name).toString(), new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
