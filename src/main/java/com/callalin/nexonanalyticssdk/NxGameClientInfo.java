/*
 * Holds client identifiers in public fields and exports them through info() as a map with string
 * keys.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxGameClientInfo {

    public String serviceId;
    public String sessionId;
    public String mid;
    public String accountNo;
    public String regionDomain;

    /**
     * serviceid is always put, even when null. The other three are put only when non-empty, and
     * regionDomain is never included.
     */
    public Map<String, Object> info(){

        Map<String, Object> gameClientInfo = new HashMap<>();

        gameClientInfo.put("serviceid", serviceId);
        if(sessionId != null && !sessionId.isEmpty()) gameClientInfo.put("sessionid", sessionId);
        if(mid != null && !mid.isEmpty()) gameClientInfo.put("mid", mid);
        if(accountNo != null && !accountNo.isEmpty()) gameClientInfo.put("accountno", accountNo);

        return gameClientInfo;
    }

}
