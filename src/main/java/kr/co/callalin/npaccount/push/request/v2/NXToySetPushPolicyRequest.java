/*
 * Builds the set-policy request: fixed path and result class, and a body with the device uuid from
 * the common preferences, the push key and the policies.
 */
package kr.co.callalin.npaccount.push.request.v2;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.request.NXToyPushRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.result.NXToyPushPolicyResult;

/**
 * Stores this device's push policies on the push server, with the push key the messages go to.
 */
public class NXToySetPushPolicyRequest extends NXToyPushRequest
{
    public NXToySetPushPolicyRequest(NXPPushPolicies policies, String pushKey)
    {
        setPath("/push/v2/policy/set");
        setResultClass(NXToyPushPolicyResult.class);

        Map<String, Object> body = new HashMap<String, Object>();
        // The uuid is read when the request is built, so a request built before a uuid change
        // carries the old one.
        body.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
        body.put("pushKey", pushKey);
        // policies goes into the body as an object, not as a JSON string.
        body.put("policies", policies);
        setMessageBody(body);
    }
}
