package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

/**
 * Restores the game data backed up under a migration token; the token is used up.
 */
public class NXToyDataRestoreRequest extends NXToyBoltRequest {

    public NXToyDataRestoreRequest(NXToySession session) {
        setPath("/sdk/migration/restore");
        setRequestTag(NXToyRequestType.DataRestore.getCode());
        setRequestHeader(session);
    }

    public void set(String mgToken) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("mgToken", mgToken);
        setMessageBody(body);
    }
}
