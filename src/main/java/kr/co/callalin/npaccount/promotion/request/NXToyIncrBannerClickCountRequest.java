package kr.co.callalin.npaccount.promotion.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts a click on banner sn of a group; type is the click type of the banner manager
 * (0: image, 1: button).
 */
public class NXToyIncrBannerClickCountRequest extends NXToyBoltRequest {

    public NXToyIncrBannerClickCountRequest(String groupCode, int sn, int type) {
        setPath("/sdk/banner/click");
        setRequestHeader();

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("groupCode", groupCode);
        body.put("sn", sn);
        body.put("type", type);
        setMessageBody(body);
    }
}
