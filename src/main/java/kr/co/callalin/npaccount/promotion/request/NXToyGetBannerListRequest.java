/*
 * Builds the banner list request: fixed path, result class and tag, headers from the base class,
 * and a body with the group code.
 */
package kr.co.callalin.npaccount.promotion.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.api.request.NXToyRequestType;

/**
 * The banners of one group (0: ending banner, 1: starting banner).
 */
public class NXToyGetBannerListRequest extends NXToyBoltRequest {

    public NXToyGetBannerListRequest(int groupCode) {
        setPath("/sdk/banner/list");
        setResultClass(NXToyBannerListResult.class);
        setRequestTag(NXToyRequestType.GetBannerList.getCode());
        setRequestHeader();

        Map<String, Object> body = new HashMap<String, Object>();
        // groupCode is sent as given, without any check against 0 or 1.
        body.put("groupCode", groupCode);
        setMessageBody(body);
    }
}
