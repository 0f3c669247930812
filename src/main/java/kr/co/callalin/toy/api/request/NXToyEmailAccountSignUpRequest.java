package kr.co.callalin.toy.api.request;

import com.callalin.core.session.model.NXToySession;

/**
 * Makes an email account and logs it in: the answer is a login's.
 */
public class NXToyEmailAccountSignUpRequest extends NXToyLoginRequest {
    private static final int LOGIN_TYPE_EMAIL = 4;

    public NXToyEmailAccountSignUpRequest(NXToySession session) {
        super(session, "/sdk/email/signUp", NXToyRequestType.EmailAccountSignUp);
    }

    public void set(String userID, String password) {
        set(userID, password, LOGIN_TYPE_EMAIL);
    }
}
