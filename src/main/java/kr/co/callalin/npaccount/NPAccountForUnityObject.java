/*
 * Gives Unity a wrapper over the NPAccountForUnity singleton. Both constructors only make sure
 * that singleton exists for the activity, and one of them also passes a service ID. ExecuteMethod
 * picks a path by method name. The listed getter names call the singleton and store the answer in
 * the matching public field, to be read afterwards. showEndingBanner and any other name are passed
 * to the singleton along with the callback name.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;

/**
 * Unity 에서 값을 읽을 수 있도록 일부 method 의 결과를 public field 에 저장하고,
 * 그 외의 method 호출은 NPAccountForUnity 로 전달함.
 */
@SuppressWarnings("unused")
public class NPAccountForUnityObject {
    public int country;
    public int locale;
    public String uuid;
    public boolean isEnableGamePlatform;
    public String npOptionJsonStr;
    public String mapNexonDeviceId;
    public String mapGlobalDefaultValue;
    public String countryLetterCode;
    public int loginType;

    public NPAccountForUnityObject(Activity activity) {

        NPAccountForUnity.getInstance(activity);
    }

    /**
     * The service ID is passed only on this path; the single-argument constructor calls
     * getInstance without it.
     */
    public NPAccountForUnityObject(Activity activity, String serviceID) {
        NPAccountForUnity.getInstance(activity, serviceID);
    }

    /**
     * Inside this class the fields are set only here, so a field read before its matching call
     * still holds the Java default of 0, null or false.
     */
    public void ExecuteMethod(Activity activity, String methodName, String parameterJson, String callbackName) {

        // Matching is exact and case-sensitive; an unlisted name goes to the forwarded path, which
        // answers a name it does not know with an error result.
        if (methodName.equals("showEndingBanner")) {
            // Unlike the load branches, this one stores nothing in a field and hands callbackName
            // to the singleton.
            NPAccountForUnity.getInstance(activity).showEndingBanner(activity, callbackName);
        } else if (methodName.equals("loadCountry")) {
            // Stores the numeric country code; the letter code goes to countryLetterCode only
            // through getCountryLetterCode.
            this.country = NPAccountForUnity.getInstance(activity).getCountry().getCountryCodeNumber();
        } else if (methodName.equals("loadLocale")) {
            this.locale = NPAccountForUnity.getInstance(activity).getLocale().getLocaleCodeNumber();
        } else if (methodName.equals("loadLoginType")) {
            this.loginType = NPAccountForUnity.getInstance(activity).getLoginType();
        } else if (methodName.equals("loadUUID")) {
            this.uuid = NPAccountForUnity.getInstance(activity).getUUID();
        } else if (methodName.equals("isEnableGamePlatform")) {
            this.isEnableGamePlatform = NPAccountForUnity.getInstance(activity).isEnableGamePlatform();
        } else if (methodName.equals("mapGetNexonDeviceId")) {
            this.mapNexonDeviceId = NPAccountForUnity.getInstance(activity).mapGetNexonDeviceId();
        } else if (methodName.equals("getOptions")) {
            this.npOptionJsonStr = NPAccountForUnity.getInstance(activity).getNpOptionJsonStr();
        } else if (methodName.equals("mapGetGlobalDefaultValues")) {
            this.mapGlobalDefaultValue = NPAccountForUnity.getInstance(activity).mapGetGlobalDefaultValues();
        } else if (methodName.equals("getCountryLetterCode")) {
            this.countryLetterCode = NPAccountForUnity.getInstance(activity).getCountryLetterCode();
        } else {
            NPAccountForUnity.getInstance(activity).ExecuteMethod(activity, methodName, parameterJson, callbackName);
        }
    }
}
