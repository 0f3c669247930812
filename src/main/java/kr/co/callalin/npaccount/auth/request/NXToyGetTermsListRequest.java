/*
 * Builds the terms list request: path, result class and tag are fixed, headers come from the base
 * class, and the body holds only the type string.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.toy.api.request.NXToyRequestType;

/**
 * The terms shown where type names ("baseplate": the base plate's terms item).
 */
public class NXToyGetTermsListRequest extends NXToyBoltRequest {

    public NXToyGetTermsListRequest(String type) {
        setPath("/sdk/terms/get");
        setResultClass(NXToyTermsListResult.class);
        setRequestTag(NXToyRequestType.GetTermsList.getCode());
        setRequestHeader();

        Map<String, Object> body = new HashMap<String, Object>();
        // type is put into the body as given; the answer is parsed into NXToyTermsListResult.
        body.put("type", type);
        setMessageBody(body);
    }
}
