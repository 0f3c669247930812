/*
 * Builds the request for one base plate group: fixed path, result class and tag, headers from the
 * base class, and a body holding the group number.
 */
package kr.co.callalin.npaccount.plate.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.plate.result.NXToyPlateInfoResult;
import kr.co.callalin.toy.api.request.NXToyRequestType;

/**
 * The base plate of a group, in the language of the request's acceptLanguage header.
 */
public class NXToyGetPlateRequest extends NXToyBoltRequest {

    public NXToyGetPlateRequest(int group) {
        setPath("/sdk/plate/get");
        setResultClass(NXToyPlateInfoResult.class);
        setRequestTag(NXToyRequestType.GetPlate.getCode());
        setRequestHeader();

        Map<String, Object> body = new HashMap<String, Object>();
        // group is boxed to an Integer in the body; the answer is parsed into
        // NXToyPlateInfoResult.
        body.put("group", group);
        setMessageBody(body);
    }
}
