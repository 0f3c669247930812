/*
 * Persists the SDK's shared settings in one SharedPreferences file and also holds a few device
 * values in memory. initialize must run first: it opens the file, fills in defaults for uuid,
 * country and locale when they are missing, and refreshes the Android ID, device model, OS tag and
 * client IDs. Until then the preference field is null and every accessor throws
 * NullPointerException. Setters write one key each and commit synchronously.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.model.NXToyMaintenanceEnterToyResultInfo;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import com.callalin.core.util.NXToyApplicationInfoUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class NXToyCommonPreferenceController {
    /**
     * Null until initialize is called.
     */
    private SharedPreferences preference;
    private String NAME = "NPACommon";
    /**
     * Read from Settings.Secure on each initialize and held in memory only; not written to the
     * preference file.
     */
    private String androidID;
    private String deviceModel;
    private String os;

    private static class Singleton {
        private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();
    }

    public static NXToyCommonPreferenceController getInstance() {

        return Singleton.instance;
    }

    /**
     * The file name depends on the service ID. For example, service ID "1234" gives
     * "NPACommon.1234", and a null ID gives plain "NPACommon", so apps with different service IDs
     * keep separate settings.
     */
    public void initialize(Context context) {
        NXToyApplicationInfoUtil applicationInfoUtil = new NXToyApplicationInfoUtil();

        String serviceId = applicationInfoUtil.getServiceID(context);

        this.preference = context.getSharedPreferences(serviceId != null ? NAME + "." + serviceId : NAME, Context.MODE_PRIVATE);

        androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uuid = this.preference.getString("uuid", "");

        // A uuid is generated only when none is stored, so it survives restarts until removeAll
        // clears it.
        if (!NXStringUtil.isNotNull(uuid)) {
            setUUID(UUID.randomUUID().toString());
        }

        ToyLog.d("Set uuid : " + uuid);

        String storedCountry = getCountry();

        // The country is taken from the locale only on first run. If the user later changes the
        // device locale, the stored value stays, e.g. "KR" remains after switching to a US locale.
        if (storedCountry.equals("")) {
            String currentCountry = Locale.getDefault().getCountry();
            setCountry(currentCountry);
        }

        ToyLog.d("Set default country : " + getCountry());

        String storedLocale = getLocale();

        if (storedLocale.equals("")) {
            Locale locale = Locale.getDefault();
            // Locale.toString gives language and country joined by an underscore, e.g. "ko_KR".
            setLocale(locale.toString());
        }

        ToyLog.d("Set default locale : " + getLocale());

        String uuid2 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Unlike uuid, uuid2 is overwritten on every initialize with the current Android ID.
        setUUID2(uuid2);

        deviceModel = Build.MODEL;
        // These two fields are in memory only, so values set through setDeviceModel or setOs are
        // reset on the next initialize.
        os = "A";

        String clientID = applicationInfoUtil.getClientID(context);
        // The client ID is also refreshed on every initialize, overwriting any value set with
        // setClientID; the web screens read it as the service client id.
        setClientID(clientID);
        setServiceClientId(clientID);
    }

    public String getAndroidID() {
        return androidID;
    }

    private SharedPreferences.Editor getEditor() {
        // The lock covers only the edit() call; the put and commit that follow run outside it.
        synchronized (NXToyCommonPreferenceController.class) {
            return this.preference.edit();
        }
    }

    public void removeAll() {
        // Clears every key, including uuid, so the next getUUID generates a new one. The in-memory
        // androidID, deviceModel and os are left as they are.
        getEditor().clear().commit();
    }

    public String getCustomerService() { return this.preference.getString("customerService", ""); }
    public void setCustomerService(String customerService) { getEditor().putString("customerService", customerService).commit(); }

    public String getCountry() { return this.preference.getString("country", ""); }
    public void setCountry(String country) { getEditor().putString("country", country).commit(); }

    public String getDeviceModel() { return this.deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getOs() { return this.os; }
    public void setOs(String os) { this.os = os; }

    @Deprecated
    public String getLanguage() { return this.preference.getString("language", ""); }
    @Deprecated
    public void setLanguage(String language) { getEditor().putString("language", language).commit(); }

    public String getLocale() { return this.preference.getString("locale", ""); }
    public void setLocale(String locale) { getEditor().putString("locale", locale).commit(); }

    public String getClientID() { return this.preference.getString("client_id", ""); }
    public void setClientID(String clientID) { getEditor().putString("client_id", clientID).commit(); }

    public boolean getIsTermsOfAgree() { return this.preference.getBoolean("isTermsOfAgree", false); }
    public void setIsTermsOfAgree(boolean isTermsOfAgree) { getEditor().putBoolean("isTermsOfAgree", isTermsOfAgree).commit(); }

    public String getSaveTerms() { return this.preference.getString("saveTerms", ""); }
    public void setSaveTerms(String saveTerms) { getEditor().putString("saveTerms", saveTerms).commit(); }

    /**
     * Each banner has its own key, e.g. ID 7 is stored under "banner_7". The show-today dates use
     * a separate "showtoday_" prefix, so the two never collide.
     */
    public String getNotShowDateForBanner(int bannerID) { return this.preference.getString("banner_" + bannerID, ""); }
    public void setNotShowDateForBanner(int bannerID, String date) { getEditor().putString("banner_" + bannerID, date).commit(); }

    public String getNotShowDateForShowToday(int bannerID) { return this.preference.getString("showtoday_" + bannerID, ""); }
    public void setNotShowDateForShowToday(int bannerID, String date) { getEditor().putString("showtoday_" + bannerID, date).commit(); }

    public String getUUID() {
        // Holding the class lock across read, generate and store means concurrent getUUID callers
        // all get the same value, not two different random UUIDs.
        synchronized (NXToyCommonPreferenceController.class) {
            String uuid = this.preference.getString("uuid", "");

            if (NXStringUtil.isNotNull(uuid)) {
                return uuid;
            }

            ToyLog.d("UUID not exist. get uuid from storage.");

            uuid = UUID.randomUUID().toString();

            ToyLog.d("MakeUUID : " + uuid);

            setUUID(uuid);

            return uuid;
        }
    }

    public void setUUID(String uuid) {
        getEditor().putString("uuid", uuid).commit();
    }

    public String getUUID2() { return this.preference.getString("uuid2", ""); }
    public void setUUID2(String uuid2) { getEditor().putString("uuid2", uuid2).commit(); }

    public int getPushAgree() { return this.preference.getInt("pushAgree", 0); }
    public void setPushAgree(int isPushAgree) { getEditor().putInt("pushAgree", isPushAgree).commit(); }

    public String getServiceTitle() { return this.preference.getString("serviceTitle", "");}
    public void setServiceTitle(String serviceTitle) { getEditor().putString("serviceTitle", serviceTitle).commit(); }

    public String getLoginUIType() { return this.preference.getString("loginUIType", ""); }
    public void setLoginUIType(final String loginUIType) { getEditor().putString("loginUIType", loginUIType).commit(); }

    public int getNxkATL() {
        // -1 means no value, both when the key is absent and when setNxkATL was given a null or
        // empty string.
        return preference.getInt("nxkATL", -1);
    }
    public void setNxkATL(final String nxkATL) {
        if (NXStringUtil.isNotNull(nxkATL)) {
            // A non-numeric string makes Integer.parseInt throw NumberFormatException, and nothing
            // is stored.
            getEditor().putInt("nxkATL", Integer.parseInt(nxkATL)).commit();
        }
        else {
            getEditor().putInt("nxkATL", -1).commit();
        }
    }

    public String getServiceClientId() {
        String clientId = preference.getString("serviceClientId", "");
        return clientId == null ? "" : clientId;
    }
    public void setServiceClientId(final String serviceClientId) {
        // Null is ignored rather than stored, so the previous service client ID is kept.
        if (serviceClientId != null) {
            getEditor().putString("serviceClientId", serviceClientId).commit();
        }
    }

    public String getUseMemberships() { return this.preference.getString("useMemberships", ""); }
    public void setUseMemberships(String useMemberships) { getEditor().putString("useMemberships", useMemberships).commit(); }

    public String getEndingBanner() { return this.preference.getString("endingBanner", ""); }
    public void setEndingBanner(String endingBanner) { getEditor().putString("endingBanner", endingBanner).commit(); }

    public String getAdditionalTermsAgree() { return this.preference.getString("additionalTermsAgree", "");}
    public void setAdditionalTermsAgree(String additionalTermsAgree) { getEditor().putString("additionalTermsAgree", additionalTermsAgree).commit(); }

    public void setBasePlate(final String key, final String value) {
        // Keys are namespaced, e.g. key "theme" is stored as "basePlate_theme".
        getEditor().putString("basePlate_" + key, value).commit();
    }
    public String getBasePlate(final String key) {
        return this.preference.getString("basePlate_" + key, "");
    }

    public String getInitCountryFlag() { return this.preference.getString("userCountry", "");}
    public void setInitCountryFlag(final String country) {getEditor().putString("userCountry", country).commit();}

    public long getPhoneNumberSaveTime() {return this.preference.getLong("phoneNumberSaveTime", 0);}
    public void setPhoneNumberSaveTime(final long time) {getEditor().putLong("phoneNumberSaveTime", time).commit();}

    public String getAdvertisingId() {
        return this.preference.getString("advertisingId", "");
    }
    public void setAdvertisingId(final String advertisingId) {
        getEditor().putString("advertisingId", advertisingId).commit();
    }

    public boolean getIsDebugMode() { return this.preference.getBoolean("isDebugMode", false); }
    public void setIsDebugMode(final boolean isDebugMode) { getEditor().putBoolean("isDebugMode", isDebugMode).commit(); }

    public boolean getUseGCID() { return this.preference.getBoolean("useGcid", false); }
    public void setUseGCID(final boolean useGcid) { getEditor().putBoolean("useGcid", useGcid).commit(); }

    /**
     * The default "[]" parses to an empty list, which makes getDefaultLoginTypeList fall back to
     * useMemberships.
     */
    public String getOptionUseMemberships() { return this.preference.getString("optionUseMemberships", "[]"); }
    public void setOptionUseMemberships(final String optionUseMemberships) { getEditor().putString("optionUseMemberships", optionUseMemberships).commit(); }

    public int getGoogleSignInInsteadOfGcidLogin() { return this.preference.getInt("googleSignInInsteadOfGcidLogin", 0); }

    public void setGoogleSignInInsteadOfGcidLogin(final int googleSignInInsteadOfGcidLogin) { getEditor().putInt("googleSignInInsteadOfGcidLogin", googleSignInInsteadOfGcidLogin).commit(); }

    public int getUseNgsm() { return this.preference.getInt("useNgsm", 0); }

    public void setUseNgsm(final int useNgsm) { getEditor().putInt("useNgsm", useNgsm).commit(); }

    /*
    * NOTE: plz get user defined login type first.
    * */
    public List<Integer> getDefaultLoginTypeList() {
        List<Integer> loginTypeList;

        // The option list wins when it holds at least one entry. Example: option "[]" with
        // useMemberships "[1,2]" yields [1,2], and option "[3]" yields [3] whatever useMemberships
        // holds.
        String listString = this.getOptionUseMemberships();
        ToyLog.d("Option Membership : " + listString);

        Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
        loginTypeList = NXJsonUtil.fromObject(listString, listType);

        ToyLog.d("Use Membership List : " + loginTypeList);
        if (loginTypeList == null || loginTypeList.size() < 1) {
            String serviceListString = getUseMemberships();
            // When useMemberships is blank, the first parse result is returned as is, which may be
            // an empty list or null.
            if (NXStringUtil.isNotNull(serviceListString)) {
                loginTypeList = NXJsonUtil.fromObject(serviceListString, listType);
            }
        }
        return loginTypeList;
    }

    public String getPushPolicies() { return this.preference.getString("nxpPushPolicies", ""); }
    public void setPushPolicies(final String nxpPushPolicies) { getEditor().putString("nxpPushPolicies", nxpPushPolicies).commit();}

    /**
     * Both API versions default to 1 when never set.
     */
    public int getTermsApiVer() {return preference.getInt("termsApiVer", 1);}
    public void setTermsApiVer(final int ver) {getEditor().putInt("termsApiVer", ver).commit();}
    public int getPolicyApiVer() {return preference.getInt("policyApiVer", 1);}
    public void setPolicyApiVer(final int ver) {getEditor().putInt("policyApiVer", ver).commit();}

    public boolean getHasPhoneNumberFlag(final long account) {
        // Stored per account, e.g. account 42 uses "hasPhoneNumberFlag42". An account with no
        // stored flag reads as true.
        return preference.getBoolean("hasPhoneNumberFlag" + account, true);
    }

    public void setHasPhoneNumberFlag(final long account, final boolean hasPhoneNumberFlag) {
        getEditor().putBoolean("hasPhoneNumberFlag" + account, hasPhoneNumberFlag).commit();
    }

    public int getAppVersionCode() { return this.preference.getInt("appVersionCode", -1); }

    public void setAppVersionCode(final int appVersionCode) { getEditor().putInt("appVersionCode", appVersionCode).commit(); }

    public String getAppId() { return this.preference.getString("appId", ""); }

    public void setAppId(final String appId) { getEditor().putString("appId", appId).commit(); }

    public boolean getIsInitializedHasPhoneNumberFlag() {
        return this.preference.getBoolean("isInitializedHasPhoneNumberFlag", false);
    }

    public void setIsInitializedHasPhoneNumberFlag() {
        getEditor().putBoolean("isInitializedHasPhoneNumberFlag", true).commit();
    }

    public void removeHasPhoneNumberFlag() {
        Map<String, Object> map = (Map<String, Object>) this.preference.getAll();

        // Deletes every per-account flag by prefix. "isInitializedHasPhoneNumberFlag" starts with
        // "is", so it is not matched and stays. Each matching key is removed with its own commit.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isEmpty()) {
                continue;
            }

            if (key.startsWith("hasPhoneNumberFlag")) {
                this.preference.edit().remove(key).commit();
            }
        }
    }

    public String getMNC() {
        // MNC and MCC default to the string "0", not an empty string.
        return this.preference.getString("mnc", "0");
    }
    public void setMNC(final String mnc) {
        getEditor().putString("mnc", mnc).commit();
    }

    public String getMCC() {
        return this.preference.getString("mcc", "0");
    }
    public void setMCC(final String mcc) {
        getEditor().putString("mcc", mcc).commit();
    }

    public void setOfferwall(final String offerwall) {
        getEditor().putString("offerwall", offerwall).commit();
    }

    public String getOfferwall() {
        return preference.getString("offerwall","");
    }

    public NXToyMaintenanceEnterToyResultInfo getMaintenanceEnterToyResultInfo() {
        // When no info is stored, "{}" is parsed, so the result comes from an empty JSON object.
        // removeMaintenanceEnterToyResultInfo brings back that case.
        return NXJsonUtil.fromObject(preference.getString("NXToyMaintenanceEnterToyResultInfo", "{}"), NXToyMaintenanceEnterToyResultInfo.class);
    }

    public void setMaintenanceEnterToyResultInfo(final NXToyMaintenanceEnterToyResultInfo nxToyMaintenanceEnterToyResultInfo) {
        getEditor().putString("NXToyMaintenanceEnterToyResultInfo", NXJsonUtil.toJsonString(nxToyMaintenanceEnterToyResultInfo)).commit();
    }

    public void removeMaintenanceEnterToyResultInfo() {
        getEditor().remove("NXToyMaintenanceEnterToyResultInfo").commit();
    }

    public boolean useTPA() {
        // Defaults to true, so TPA is treated as on until explicitly turned off.
        return preference.getBoolean("useTPA", true);
    }
    public void setUseTPA(final boolean useTPA) {getEditor().putBoolean("useTPA", useTPA).commit();}

    public String getCarrierName() {
        return preference.getString("carrierName", "");
    }
    public void setCarrierName(final String carrierName) {
        getEditor().putString("carrierName", carrierName).commit();
    }

    @Override
    public String toString() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("androidID", androidID);
        map.put("deviceModel", deviceModel);
        map.put("os", os);

        // Before initialize only the three in-memory fields are serialized. After it, the stored
        // preferences are returned instead, and androidID, deviceModel and os are not included.
        if (this.preference == null || this.preference.getAll() == null) {
            return NXJsonUtil.toJsonString(map);
        }

        return NXJsonUtil.toJsonString(this.preference.getAll());
    }

    /**
     * Writes made directly through this object skip getEditor and its lock.
     */
    public SharedPreferences getPreference() {
        return this.preference;
    }
}
