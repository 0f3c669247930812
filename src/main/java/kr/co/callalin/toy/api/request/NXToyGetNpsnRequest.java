/*
 * Sends an email login's credentials and parses the answer as a login result. Unlike
 * NXToyLoginRequest it does not wrap the listener, so nothing is written into the session; the
 * caller reads the NPSN from the result.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyLoginResult;

/**
 * The NPSN of an account, asked with its login; the answer's result.npSN holds it.
 */
public class NXToyGetNpsnRequest extends NXToyBoltRequest {

    public NXToyGetNpsnRequest(NXToySession session) {
        setPath("/sdk/email/npsn");
        setResultClass(NXToyLoginResult.class);
        setRequestTag(NXToyRequestType.GetNpsnWithEmail.getCode());
        setRequestHeader(session);
    }

    public void set(String userID, String password, int loginType) {
        Map<String, Object> body = new HashMap<String, Object>();
        // Uses the same body keys as NXToyLoginRequest.set: userID, passwd and loginType.
        body.put("userID", userID);
        body.put("passwd", password);
        body.put("loginType", loginType);
        setMessageBody(body);
    }
}
