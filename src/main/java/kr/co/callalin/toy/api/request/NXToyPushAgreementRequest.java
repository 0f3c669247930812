/*
 * Chooses the push-on or push-off call from one flag: the path, result class and tag all follow
 * agree. The headers come from the session-less setRequestHeader overload, and the body is an
 * empty map.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;

/**
 * Turns push on (OnPush) or off (OffPush) for the signed-in user and device.
 */
public class NXToyPushAgreementRequest extends NXToyBoltRequest {

    public NXToyPushAgreementRequest(boolean agree) {
        NXToyRequestType type = agree ? NXToyRequestType.OnPush : NXToyRequestType.OffPush;
        setPath(agree ? "/sdk/push/on" : "/sdk/push/off");
        setResultClass(agree ? NXToyOnPushResult.class : NXToyOffPushResult.class);
        setRequestTag(type.getCode());
        setRequestHeader();
        setMessageBody(new HashMap<String, Object>());
    }
}
