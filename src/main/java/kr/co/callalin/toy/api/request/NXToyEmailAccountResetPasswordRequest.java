/*
 * Sets up a password-reset call for an email user ID. The constructor fixes the path, tag and
 * session headers, and setUserID builds a body whose only field is the ID. No result class is set
 * here.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

public class NXToyEmailAccountResetPasswordRequest extends NXToyBoltRequest {

    public NXToyEmailAccountResetPasswordRequest(NXToySession session) {
        setPath("/sdk/email/resetPassword");
        setRequestTag(NXToyRequestType.EmailAccountResetPassword.getCode());
        setRequestHeader(session);
    }

    public void setUserID(String userID) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("userID", userID);
        setMessageBody(body);
    }
}
