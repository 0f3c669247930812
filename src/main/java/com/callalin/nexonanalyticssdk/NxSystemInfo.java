/*
 * Singleton that collects app and device details for log bodies. initialize stores the context
 * that most loaders need. loadAppInfo reads the package version, locale, device id and advertising
 * id, and loadDeviceInfo reads the OS and model. The memory, storage and connectivity loaders fill
 * string fields that are read back through getters. fillAppInfo and fillDeviceInfo load on first
 * use and then copy the cached values into the given map. Values stay cached until a loader is
 * called again.
 */
package com.callalin.nexonanalyticssdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public enum NxSystemInfo {
    INSTANCE;

    public static NxSystemInfo getInstance() {
        return INSTANCE;
    }

    public static final String KEY_SYSTEM_TYPE = "NXLog_SystemSnapshotM";

    public static final String KEY_UUID = "uuid";
    public static final String KEY_ADID = "adid";
    public static final String KEY_TOTAL_MEMORY = "total_memory";
    public static final String KEY_USAGE_MEMORY = "usage_memory";
    public static final String KEY_FREE_MEMORY = "free_memory";
    public static final String KEY_TOTAL_STORAGE = "total_storage";
    public static final String KEY_USAGE_STORAGE = "usage_storage";
    public static final String KEY_FREE_STORAGE = "free_storage";
    public static final String KEY_NETWORK_TYPE = "network_type";
    public static final String KEY_OS_NAME = "os_name";
    public static final String KEY_OS_PLATFORM = "os_platform";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_APP_VERSION_CODE = "app_version_code";
    public static final String KEY_APP_LOCALE = "app_locale";
    public static final String KEY_COUNTRY_NAME = "country_name";

    private static final String VALUE_NETWORK_TYPE_NOT_CONNECT = "not";
    private static final String VALUE_NETWORK_TYPE_MOBILE_CONNECT = "mobile";
    private static final String VALUE_NETWORK_TYPE_WIFI_CONNECT = "wifi";

    private String uuid;
    private String adid;
    private String totalMem;
    private String usageMem;
    private String freeMem;
    private String totalStorage;
    private String usageStorage;
    private String freeStorage;
    private String networkType;
    private String osName;
    private String osPlatform;
    private String deviceName;
    private String versionName;
    private int versionCode;
    private String appLocale;
    private String countryName;

    /**
     * Set only when a load succeeds; while a flag is false, the matching fill method retries the
     * load on every call.
     */
    private boolean isLoadedAppInfo;
    private boolean isLoadedDeviceInfo;

    /**
     * loadAppInfo returns false while this is null, and the memory and connectivity loaders call
     * into it directly, so initialize must come first.
     */
    private static Context applicationContext = null;

    public void initialize(Context context) {
        applicationContext = context;
    }

    public boolean loadAppInfo() {
        if (applicationContext == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);

            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            NxLogcat.i(KEY_APP_VERSION + " :" + versionName + ", " + KEY_APP_VERSION_CODE + ":" + versionCode);

            appLocale = Locale.getDefault().toString();
            countryName = Locale.getDefault().getCountry();
            NxLogcat.i(KEY_APP_LOCALE + ":" + appLocale + ", " + KEY_COUNTRY_NAME + ":" + countryName);

            // Copies the mid from NxLogInfo, so it is null unless NxLogInfo.initialize ran
            // earlier.
            uuid = NxLogInfo.getInstance().getMid();
            // If this lookup throws a caught exception, the method returns false. The fields
            // assigned above keep their new values, and isLoadedAppInfo stays false.
            adid = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).getId();

            isLoadedAppInfo = true;
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            NxLogcat.e("loadAppInfo NameNotFoundException : " + e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            NxLogcat.e("loadAppInfo GooglePlayServicesNotAvailableException : " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            NxLogcat.e("loadAppInfo GooglePlayServicesRepairableException : " + e.getMessage());
        } catch (IOException e) {
            NxLogcat.e("loadAppInfo IOException : " + e.getMessage());
        }
        return false;
    }

    public void loadDeviceInfo(){
        osName = "Android " + Build.VERSION.RELEASE;
        osPlatform = "android";
        deviceName = Build.MODEL;

        NxLogcat.i("OS name :" + osName + ", OS Platform : " + osPlatform + ", Device Model : " + deviceName);

        isLoadedDeviceInfo = true;
    }

    public void loadMemoryInfo()
    {

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // Divides bytes by 1048576 (1024 × 1024) with integer division, so 3,221,225,472 bytes
        // becomes "3072MB" and any fraction is dropped.
        totalMem = memoryInfo.totalMem / 1048576L + "MB";
        freeMem = memoryInfo.availMem / 1048576L + "MB";
        // Usage is derived as total minus available, not read directly.
        usageMem = (memoryInfo.totalMem - memoryInfo.availMem) / 1048576L + "MB";
    }

    public void loadStorageInfo()
    {
        // Both helpers pick the external storage directory when it is mounted and the data
        // directory otherwise. Total and free therefore describe the same volume unless the mount
        // state changes between the two calls.
        long totalStorageSize = loadTotalStorage();
        long freeStorageSize = loadFreeStorage();

        totalStorage = totalStorageSize / 1048576L + "MB";
        freeStorage = freeStorageSize / 1048576L + "MB";
        // Same truncating MB conversion as memory; usage is total minus free.
        usageStorage = (totalStorageSize - freeStorageSize) / 1048576L + "MB";
    }

    private boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    private long loadFreeStorage() {
        File path = null;
        if (externalMemoryAvailable()) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = Environment.getDataDirectory();
        }
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        long availableBlocks = 0;

        // Below API 18 only the int-returning StatFs methods exist; from 18 on, the long variants
        // are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        } else {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }

        // Available blocks times block size gives the free bytes on the volume.
        return availableBlocks * blockSize;
    }

    private long loadTotalStorage() {
        File path = null;
        if (externalMemoryAvailable()) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = Environment.getDataDirectory();
        }
        StatFs stat = new StatFs(path.getPath());

        long blockSize = 0;
        long blockCount = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        } else {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        }

        return blockCount * blockSize;
    }

    public void loadConnectState() {
        boolean isWifiConn = false;
        boolean isMobileConn = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The per-Network path runs only above API 21, because the test is strictly greater; API
        // 21 and older use getAllNetworkInfo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // getNetworkInfo returns null for a network it no longer knows, so such entries
                // are skipped.
                if (networkInfo == null) {
                    continue;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // OR-accumulates, so one connected network of a type is enough even when
                    // others of that type are down.
                    isWifiConn |= networkInfo.isConnected();
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isMobileConn |= networkInfo.isConnected();
                }
            }
        } else {
            NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo network : networks) {
                if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiConn |= network.isConnected();
                }
                if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isMobileConn |= network.isConnected();
                }
            }
        }

        // Wi-Fi wins: with both connected the result is "wifi", with only mobile it is "mobile",
        // and with neither it stays "not".
        networkType = VALUE_NETWORK_TYPE_NOT_CONNECT;

        if (isWifiConn) {
            networkType = VALUE_NETWORK_TYPE_WIFI_CONNECT;
        } else if (!isWifiConn && (isMobileConn == true)) {
            networkType = VALUE_NETWORK_TYPE_MOBILE_CONNECT;
        }
    }

    public Map<String, Object> fillAppInfo(Map<String, Object> data) {
        if (!isLoadedAppInfo) {
            // A failed load is retried on every call. The map still receives whatever fields are
            // set, which may be null.
            loadAppInfo();
        }
        data.put(NxSystemInfo.KEY_APP_VERSION, versionName);
        data.put(NxSystemInfo.KEY_APP_VERSION_CODE, versionCode);
        data.put(NxSystemInfo.KEY_APP_LOCALE, appLocale);
        data.put(NxSystemInfo.KEY_COUNTRY_NAME, countryName);
        data.put(NxSystemInfo.KEY_UUID, uuid);
        data.put(NxSystemInfo.KEY_ADID, adid);

        return data;
    }

    public Map<String, Object> fillDeviceInfo(Map<String, Object> data) {
        if (!isLoadedDeviceInfo) {
            loadDeviceInfo();
        }
        data.put(NxSystemInfo.KEY_OS_NAME, osName);
        data.put(NxSystemInfo.KEY_OS_PLATFORM, osPlatform);
        data.put(NxSystemInfo.KEY_DEVICE_NAME, deviceName);

        return data;
    }

    public String getTotalMem() {
        return totalMem;
    }
    public String getUsageMem() {
        return usageMem;
    }
    public String getFreeMem() {
        return freeMem;
    }
    public String getTotalStorage() {
        return totalStorage;
    }
    public String getUsageStorage() {
        return usageStorage;
    }
    public String getFreeStorage() {
        return freeStorage;
    }
    public String getNetworkType() {
        return networkType;
    }
    public String getOsName() {
        return osName;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() { return versionCode; }

    public String getAppLocale() { return appLocale; }

    public String getCountryName() { return countryName; }
}
