/*
 * Process-wide singleton that holds the state every log header needs: a persisted device id, a
 * machine id, a local IPv4 address, game-client fields, optional user fields, the previous stage
 * code, a sequence counter, the current log key and the uptime at initialization. initialize must
 * run before any header is built, because it creates the counter and fills the device fields.
 * getCurrentTime combines a base time stored for the current log key with the uptime elapsed since
 * initialization. Two static sets record which funnel names and once-only log types have already
 * been seen in this process.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

enum NxLogInfo {

    INSTANCE;

    public static NxLogInfo getInstance() {
        return INSTANCE;
    }

    public static final String KEY_MID = "mid";
    public static final String KEY_UUID2 = "uuid2";
    public static final String KEY_SEQUENCE_NO = "sequenceno";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_SERVICE_ID = "serviceid";
    public static final String KEY_STAGE_CODE = "stage";
    public static final String KEY_FUNNEL_STAGE_NAME = "funnelstagename";
    public static final String KEY_PREV_STAGE_CODE = "prevStage";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_CREATE_DATE = "createdate";
    public static final String KEY_TIME_SYNC = "timesync";
    public static final String KEY_SESSION_ID = "sessionid";
    public static final String KEY_LOG_TYPE = "type";
    public static final String KEY_CLIENT_IP_ADDRESS = "ipaddress";
    public static final String KEY_INITIALIZE_TYPE = "initialize";
    public static final String KEY_STABILITY_TYPE = "stability";
    public static final String KEY_CREATE_UP_TIME = "createUpTime";
    public static final String KEY_NPSN = "npsn";
    public static final String KEY_ACCOUNTNO = "accountno";
    public static final String KEY_FUNNEL_INFO = "funnelinfo";
    public static final String KEY_GAMECLIENT_INFO = "gameclientInfo";
    public static final String KEY_NULL_TYPE = "null_type";
    public static final String KEY_MOBILE_FUNNEL = "Mobile_Funnel";
    public static final String KEY_CURRENT_STEP = "currentstep";

    public static final String VALUE_NEXON_ANALYTICS_SDK_VERSION = "2.1.2.0";

    public static final int VALUE_EXECUTION_STAGE = 4;
    public static final String VALUE_DEFAULT_CREATE_DATE = "YYYY-MM-DDTHH:MM:SS.SSSZ";
    public static final String VALUE_DEFAULT_TIME_SYNC = "XXXXX";
    public static final String VALUE_DEFAULT_TYPE = "log";
    public static final String ONLYONCE_PRE_TAG = "OncePerKeyLog_";
    public static final int VALUE_STAGE_INVALID_CODE = -9999;

    /**
     * Stage code of the last stage log, which error logs report as their own stage. It stays -3
     * until setPrevStage is first called.
     */
    private int prevStage = -3;
    private String mid;
    private String clientIPAddress;
    private String uuid2;
    private Map<String, Object> gameClientInfo;
    private Map<String, Object> userInfo;
    private long initUpTime;
    private long currentLogKey;
    /**
     * Null until the first initialize, so getSequenceNo must not be called before it.
     */
    private AtomicLong sequenceNo = null;

    /**
     * Static sets shared by every caller. Set.add returns false for an entry that is already
     * present, and that is how the checkAndSet methods report duplicates.
     */
    private static Set<String> onceTypeContainer = new HashSet<String>();
    private static Set<String> funnelNameContainer = new HashSet<String>();

    private NxSharedPreference sharedPreference;


    public void initialize(Context context, Map<String, Object> gameClientInfo) {
        // The persisted id is resolved first and then written back into the caller's map, so the
        // game-client fields carry the same mid. That same map object is then kept in the field
        // below.
        this.mid = midForDevice(context, (String) gameClientInfo.get(KEY_MID));
        gameClientInfo.put(KEY_MID, mid);

        this.gameClientInfo = gameClientInfo;
        this.uuid2 = NxUtils.loadMachineId(context);
        this.clientIPAddress = NxUtils.loadLocalIpV4Address();

        if (this.sequenceNo == null) {
            this.sequenceNo = new AtomicLong(0);
        }
        // Resets an existing counter too, so numbering restarts at 1 after every initialize.
        this.sequenceNo.set(0);
    }

    // Returns the stored device id; if none is stored yet, saves the given mid (or a new UUID).
    public String midForDevice(Context context, String mid) {
        sharedPreference = new NxSharedPreference();

        String deviceId = sharedPreference.getUuidInNxPreference(context);

        if (deviceId.equals("isNotExist")) {
            if (mid != null) {
                deviceId = mid;
                NxLogcat.d("UUID is not exist In preference!");
            } else {
                deviceId = NxUtils.generateUUID();
            }
            // Persisting the chosen id means later calls return it, not another generated UUID.
            sharedPreference.setDataInNxPreference(context, KEY_MID, deviceId);
        }
        return deviceId;
    }

    /**
     * Returns true only the first time a given name is passed in this process; any repeat returns
     * false.
     */
    public static boolean checkAndSetFunnelName(String funnelName) {
        return funnelNameContainer.add(funnelName);
    }

    public static boolean checkAndSetOnlyOnceType(String logType) {
        return onceTypeContainer.add(logType);
    }

    public void setPrevStage(int prevStage) {
        this.prevStage = prevStage;
    }

    public int getPrevStage() {
        return prevStage;
    }

    /**
     * Pre-increments, so each call uses up one number: the first call after initialize returns 1,
     * the next returns 2.
     */
    public long getSequenceNo() {
        return sequenceNo.incrementAndGet();
    }

    public String getMid() {
        return mid;
    }

    public String getUuid2() {
        return uuid2;
    }

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String,Object> userInfo) {
        this.userInfo = userInfo;
    }

    public long getCurrentLogKey() {
        return currentLogKey;
    }

    public void setCurrentLogKey(long currentLogKey) {
        this.currentLogKey = currentLogKey;
    }

    public Map<String, Object> getGameClientInfo() {
        return gameClientInfo;
    }

    public void setInitUpTime(long initUpTime) {
        this.initUpTime = initUpTime;
    }
    public long getInitUpTime() { return this.initUpTime; }

    public void setIpAdress(String ipAddress)
    {
        this.clientIPAddress = ipAddress;
    }

    /**
     * Estimates wall-clock time without reading the system clock again: the base time stored for
     * the current key plus the uptime elapsed since initUpTime. For example, base 1,000,000 ms,
     * initUpTime 5,000 and uptime now 8,000 give 1,003,000.
     */
    public long getCurrentTime()
    {
        NxDatabase database = NxDatabase.getInstance();
        return (database.getBaseTime(currentLogKey) + (SystemClock.uptimeMillis() - initUpTime));
    }
}
