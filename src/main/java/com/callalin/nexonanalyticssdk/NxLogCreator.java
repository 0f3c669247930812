/*
 * Builds one log record as a map. createHeaderLog starts a fresh map with a sequence number, a
 * session id taken from the current log key, placeholder date and time-sync values, the client IP,
 * the machine id, and the shared game-client and user fields. addBodyLog then stores the message
 * under its own type, and toString serializes whichever map was built last. The calls must
 * therefore come in header, body, string order.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

class NxLogCreator {
    private Map<String, Object> log;
    private NxLogInfo logInfo;

    public NxLogCreator(NxLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    public Map<String, Object> createHeaderLog() {
        log = new HashMap<String, Object>();

        log.put(NxLogInfo.KEY_SEQUENCE_NO, logInfo.getSequenceNo());
        // Adds 10000 to the current log key and prefixes "N", so key 5 gives "N10005".
        log.put(NxLogInfo.KEY_SESSION_ID, String.format("N%d", logInfo.getCurrentLogKey()+10000));
        log.put(NxLogInfo.KEY_CREATE_DATE, NxLogInfo.VALUE_DEFAULT_CREATE_DATE);
        log.put(NxLogInfo.KEY_TIME_SYNC, NxLogInfo.VALUE_DEFAULT_TIME_SYNC);
        log.put(NxLogInfo.KEY_CLIENT_IP_ADDRESS, logInfo.getClientIPAddress());
        log.put(NxLogInfo.KEY_CURRENT_STEP, NxLogInfo.VALUE_EXECUTION_STAGE);
        log.put(NxLogInfo.KEY_UUID2, logInfo.getUuid2());

        log.putAll(logInfo.getGameClientInfo());

        Map<String, Object> userInfo = logInfo.getUserInfo();
        if (userInfo != null) {
            // User fields are merged last, so a sessionid supplied through NxUserInfo replaces the
            // generated one above.
            log.putAll(userInfo);
        }

        return log;
    }

    /**
     * Requires createHeaderLog first, because log is null until then. It returns false and leaves
     * the map untouched for a null or empty type or a null body.
     */
    public boolean addBodyLog(String type, Map<String, Object> bodyInfo){
        if ((type == null || type.isEmpty()) || (bodyInfo == null)) {
            return false;
        }

        log.put(NxLogInfo.KEY_LOG_TYPE, type);
        log.put(type, bodyInfo);
        return true;
    }

    public Map<String, Object> getLog() {
        return log;
    }

    @Override
    public String toString() {
        return NxUtils.convertMapToString(log);
    }
}
