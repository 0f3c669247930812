/*
 * Reads the app's manifest meta-data to find the service id, client id, game id, analytics service
 * id, analytics region host and a guest SNS switch. Most values come from one dot-separated
 * service key, split into parts that are picked by position, with other meta-data keys as
 * fallbacks. Missing or malformed required values end in IllegalArgumentException, while optional
 * ones log a line and return "" or a default. Each call reads the package info afresh and nothing
 * is cached.
 */
package com.callalin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.callalin.core.log.ToyLog;

import kr.co.callalin.mdev.util.NXStringUtil;

public class NXToyApplicationInfoUtil {
    /**
     * Positions of each value in the dot-separated service key; for "100.abc.game.7" they pick
     * "100", "abc", "game" and "7".
     */
    private final int INDEX_OF_SERVICE_ID = 0;
    private final int INDEX_OF_CLIENT_ID = 1;
    private final int INDEX_OF_GAME_ID = 2;
    private final int INDEX_OF_ANALYTICS_SERVICE_ID = 3;
    private final String TOY_SERVICE_KEY= "com.callalin.platform.ServiceKey";

    private ApplicationInfo getApplicationInfo(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app without meta-data gets an empty bundle, so each key reads as missing.
            if (applicationInfo.metaData == null) {
                applicationInfo.metaData = new Bundle();
            }
            return applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // Reached only after one of the two catches above, so a lookup failure surfaces as a
        // configuration error.
        throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
    }

    private String getValueOfServiceKeyAtIndex(String serviceKey, int index) {
        // The dot is escaped because split takes a regex; trailing empty parts are dropped, so
        // "100.abc." yields two parts and is rejected below.
        String[] itemArray = serviceKey.split("\\.");
        // At least three parts are required even when asking for index 0, so a key holding only a
        // service id fails here.
        if (itemArray.length < 3) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
        }

        if (NXStringUtil.isNull(itemArray[index])) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
        }

        return itemArray[index];
    }

    public String getServiceID(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        String toyServiceKey = applicationInfo.metaData.getString(TOY_SERVICE_KEY);
        String serviceId = applicationInfo.metaData.getString("NPAServiceID");

        // Throws only when both keys are missing; otherwise one of them supplies the id.
        if (NXStringUtil.isNull(toyServiceKey) && NXStringUtil.isNull(serviceId)) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' or 'NPAServiceID' meta-data in AndroidManifest.xml. " +
                "com.callalin.platform.ServiceKey format ex) 2003.NDg1MaY5dDUz.toy , " +
                "NPAServiceID format ex) NPA_1003");
        }

        // NPAServiceID is read only when the service key is absent, with its prefix removed:
        // "NPA_42" returns "42".
        if (NXStringUtil.isNull(toyServiceKey)) {
            return serviceId.replace("NPA_", "");
        } else {
            return getValueOfServiceKeyAtIndex(toyServiceKey, INDEX_OF_SERVICE_ID);
        }
    }

    public String getClientID(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        String serviceKey = applicationInfo.metaData.getString(TOY_SERVICE_KEY);
        // Unlike getServiceID, a missing key is not an error here; it logs and returns "".
        if (NXStringUtil.isNull(serviceKey)) {
            ToyLog.d("ClientID of ServiceKey not included");
            return "";
        }

        return getValueOfServiceKeyAtIndex(serviceKey, INDEX_OF_CLIENT_ID);
    }

    public String getGameID(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        String serviceKey = applicationInfo.metaData.getString(TOY_SERVICE_KEY);
        if (NXStringUtil.isNull(serviceKey)) {
            ToyLog.d("GameID of ServiceKey not included");
            return "";
        }

        return getValueOfServiceKeyAtIndex(serviceKey, INDEX_OF_GAME_ID);
    }

    public String getAnalyticsServiceID(Context context) {
        // Bundle.getInt returns 0 for a missing key, and the "" prefix turns the int into a
        // string, so "0" stands for unset and sends the lookup on to the service key.
        String metaData = "" + getApplicationInfo(context).metaData.getInt("com.callalin.platform.AnalyticsServiceID");
        if (!metaData.equals("0") && NXStringUtil.isNotNull(metaData)) {
            return metaData;
        }

        String serviceKey = getApplicationInfo(context).metaData.getString(TOY_SERVICE_KEY);
        if (NXStringUtil.isNull(serviceKey)) {
            ToyLog.d("ServiceKey not included");
            return "";
        }

        String[] itemArray = serviceKey.split("\\.");
        // The analytics part is optional, so a key with fewer than four parts returns "" instead
        // of throwing.
        if (itemArray.length < 4) {
            ToyLog.d("AnalyticsID of ServiceKey not included");
            return "";
        }
        String analyticsServiceId = itemArray[INDEX_OF_ANALYTICS_SERVICE_ID];
        if (NXStringUtil.isNull(analyticsServiceId)) {
            ToyLog.d("AnalyticsID of ServiceKey not included");
            return "";
        }

        // A non-numeric fourth part, as in "100.abc.game.x", is handled the same as an absent one.
        if (!NXStringUtil.isNumeric(analyticsServiceId)) {
            ToyLog.d("AnalyticsID of ServiceKey not included");
            return "";
        }

        return analyticsServiceId;
    }


    public String getAnalyticsRegionHost(Context context) {
        String analyticsRegionHost = getApplicationInfo(context).metaData.getString("com.callalin.platform.AnalyticsRegionHost");
        if (NXStringUtil.isNull(analyticsRegionHost)) {
            ToyLog.d("Analytics region host not included");
            return "analytics-region.example";
        }

        return analyticsRegionHost;
    }

    public boolean canSnsConnectWithGuest(Context context) {
        boolean ret = false;
        try{
            // This path does not go through getApplicationInfo, so a null meta-data bundle throws
            // and is caught, leaving false; a missing value concatenates to "null", which does not
            // equal "enable".
            String snsConnectWithGuest = ""+context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("snsConnectWithGuest");
            if("enable".equals(snsConnectWithGuest))
                ret = true;
        } catch (Exception ignore){}
        return ret;
    }
}
