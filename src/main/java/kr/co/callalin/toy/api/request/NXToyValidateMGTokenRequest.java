/*
 * Builds the request that checks a migration token. The constructor fixes the path, the tag and
 * the headers from the given session, and set() then supplies the body.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks whether a migration token can still restore its game data.
 */
public class NXToyValidateMGTokenRequest extends NXToyBoltRequest {

    public NXToyValidateMGTokenRequest(NXToySession session) {
        setPath("/sdk/migration/validate");
        setRequestTag(NXToyRequestType.ValidateMGToken.getCode());
        setRequestHeader(session);
    }

    /**
     * Each call builds a fresh one-entry map, keyed "mgToken", and makes it the body.
     */
    public void set(String mgToken) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("mgToken", mgToken);
        setMessageBody(body);
    }
}
