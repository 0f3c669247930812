/*
 * Builds an email-login call and wraps the listener so a successful answer's NPSN, token and login
 * type are copied into the session the request was built with. The protected constructor lets
 * subclasses reuse this flow with another path and request type, as the sign-up request does.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyResult;

/**
 * Logs in; on success the answer's NPSN and token go into the session the request was made with,
 * before the listener hears of it.
 */
public class NXToyLoginRequest extends NXToyBoltRequest {
    private final NXToySession session;
    /**
     * Saved by set so the wrapped listener can store the same type in the session. It stays 0 if
     * set is never called.
     */
    private int loginType;

    public NXToyLoginRequest(NXToySession session) {
        this(session, "/sdk/email/login", NXToyRequestType.LoginWithEmail);
    }

    protected NXToyLoginRequest(NXToySession session, String path, NXToyRequestType type) {
        this.session = session;
        setPath(path);
        setResultClass(NXToyLoginResult.class);
        setRequestTag(type.getCode());
        setRequestHeader(session);
    }

    public void set(String userID, String password, int loginType) {
        this.loginType = loginType;
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("userID", userID);
        body.put("passwd", password);
        body.put("loginType", loginType);
        setMessageBody(body);
    }

    @Override
    public void setListener(final NXToyRequestListener listener) {
        super.setListener(new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // Only errorCode 0 updates the session. On any other code the session stays as it
                // was, and the result still reaches the listener.
                if (result.errorCode == 0) {
                    // This cast holds because the constructor set NXToyLoginResult as the result
                    // class.
                    NXToyLoginResult.ResultSet login = ((NXToyLoginResult) result).result;
                    session.setNpsn(login.npSN);
                    session.setNPToken(login.npToken);
                    session.setType(loginType);
                }
                // Runs after the session update, so the caller already sees the new NPSN and
                // token.
                listener.onComplete(result);
            }
        });
    }
}
