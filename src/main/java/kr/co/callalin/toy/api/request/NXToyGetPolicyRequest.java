/*
 * Builds the whole policy fetch in the constructor. The type string is the body's only field, and
 * the headers come from the session-less setRequestHeader overload.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyPolicyResult;

public class NXToyGetPolicyRequest extends NXToyBoltRequest {

    public NXToyGetPolicyRequest(String type) {
        setPath("/sdk/policy/get");
        setResultClass(NXToyPolicyResult.class);
        setRequestTag(NXToyRequestType.GetPolicy.getCode());
        setRequestHeader();

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", type);
        setMessageBody(body);
    }
}
