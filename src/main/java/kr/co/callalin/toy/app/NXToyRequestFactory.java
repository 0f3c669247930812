/*
 * Turns a request type into a fresh request object that takes its headers from the given session.
 * Nine types are handled: the e-mail account calls plus backup, token check and restore. Each call
 * returns a new instance, so no request object is shared between callers.
 */
package kr.co.callalin.toy.app;

import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.session.model.NXToySession;

import kr.co.callalin.toy.api.request.NXToyCheckEmailAccountRegisteredRequest;
import kr.co.callalin.toy.api.request.NXToyDataBackupRequest;
import kr.co.callalin.toy.api.request.NXToyDataRestoreRequest;
import kr.co.callalin.toy.api.request.NXToyEmailAccountResetPasswordRequest;
import kr.co.callalin.toy.api.request.NXToyEmailAccountSignUpRequest;
import kr.co.callalin.toy.api.request.NXToyGetEmailUserInfoRequest;
import kr.co.callalin.toy.api.request.NXToyGetNpsnRequest;
import kr.co.callalin.toy.api.request.NXToyLoginRequest;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.request.NXToyValidateMGTokenRequest;

/**
 * Builds the request of a request type, its headers taken from the given session.
 */
public class NXToyRequestFactory {

    /**
     * Each case passes the session straight to the request's constructor. For ValidateMGToken, the
     * token itself is supplied afterwards through set().
     */
    public static NXToyRequest createRequest(NXToyRequestType type, NXToySession session) {
        switch (type) {
            case CheckEmailAccountRegistered:
                return new NXToyCheckEmailAccountRegisteredRequest(session);
            case EmailAccountSignUp:
                return new NXToyEmailAccountSignUpRequest(session);
            case LoginWithEmail:
                return new NXToyLoginRequest(session);
            case GetNpsnWithEmail:
                return new NXToyGetNpsnRequest(session);
            case EmailAccountResetPassword:
                return new NXToyEmailAccountResetPasswordRequest(session);
            case GetEmailUserInfo:
                return new NXToyGetEmailUserInfoRequest(session);
            case DataBackup:
                return new NXToyDataBackupRequest(session);
            case ValidateMGToken:
                return new NXToyValidateMGTokenRequest(session);
            case DataRestore:
                return new NXToyDataRestoreRequest(session);
            // Any other type throws IllegalArgumentException naming the type instead of returning
            // null. This includes ValidatePolicy, whose request is built from its own constructor
            // arguments.
            default:
                throw new IllegalArgumentException("Unsupported request type : " + type);
        }
    }
}
