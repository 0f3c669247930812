/*
 * Holds optional user identifiers and converts them into a map keyed by log field names, leaving
 * out unset values.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxUserInfo {
    public Long npsn;
    public String sessionId;
    public String accountNo;

    public Map<String, Object> info() {
        Map<String, Object> userInfo = new HashMap<>();

        // A zero npsn and empty strings count as unset, so an object with nothing assigned yields
        // an empty map.
        if (npsn != null && npsn != 0L) {
            userInfo.put(NxLogInfo.KEY_NPSN, npsn);
        }
        if(sessionId != null && !sessionId.isEmpty()) {
            userInfo.put(NxLogInfo.KEY_SESSION_ID, sessionId);
        }
        if(accountNo != null && !accountNo.isEmpty()) {
            userInfo.put(NxLogInfo.KEY_ACCOUNTNO, accountNo);
        }

        return userInfo;
    }
}
