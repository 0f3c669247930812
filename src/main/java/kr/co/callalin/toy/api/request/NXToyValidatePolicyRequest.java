/*
 * Builds a request asking the server whether a policy passes, given its code and parameters.
 * Everything is fixed in the constructor, and the answer is parsed as a policy-validation result.
 */
package kr.co.callalin.toy.api.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;

public class NXToyValidatePolicyRequest extends NXToyBoltRequest {

    public NXToyValidatePolicyRequest(int policyCode, Map<String, Object> params) {
        setPath("/sdk/policy/validate");
        setResultClass(NXToyValidatePolicyResult.class);
        setRequestTag(NXToyRequestType.ValidatePolicy.getCode());
        setRequestHeader();

        // The params map goes into the body as given, nested under "params" beside the code.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("policyCode", policyCode);
        body.put("params", params);
        setMessageBody(body);
    }
}
