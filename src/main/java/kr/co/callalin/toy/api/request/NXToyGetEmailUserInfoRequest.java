package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import kr.co.callalin.toy.api.result.NXToyEmailUserInfoResult;

/**
 * The email account of the session's user, who is known by the npsn and token in the headers.
 */
public class NXToyGetEmailUserInfoRequest extends NXToyBoltRequest {

    public NXToyGetEmailUserInfoRequest(NXToySession session) {
        setPath("/sdk/email/userInfo");
        setResultClass(NXToyEmailUserInfoResult.class);
        setRequestTag(NXToyRequestType.GetEmailUserInfo.getCode());
        setRequestHeader(session);
    }
}
