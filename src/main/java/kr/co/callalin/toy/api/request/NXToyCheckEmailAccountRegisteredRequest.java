/*
 * Asks the server whether an email user ID is registered. The constructor fixes the path, result
 * class, tag and session headers, and setUserID supplies the body's only field before the request
 * is sent.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyCheckEmailAccountRegisteredResult;

public class NXToyCheckEmailAccountRegisteredRequest extends NXToyBoltRequest {

    public NXToyCheckEmailAccountRegisteredRequest(NXToySession session) {
        setPath("/sdk/email/isRegistered");
        setResultClass(NXToyCheckEmailAccountRegisteredResult.class);
        setRequestTag(NXToyRequestType.CheckEmailAccountRegistered.getCode());
        setRequestHeader(session);
    }

    public void setUserID(String userID) {
        // A fresh body map is built on each call, holding only the given ID.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("userID", userID);
        setMessageBody(body);
    }
}
