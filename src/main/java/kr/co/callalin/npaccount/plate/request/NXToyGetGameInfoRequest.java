package kr.co.callalin.npaccount.plate.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyGameInfoResult;

/**
 * The game's service information and age rating; the service is the one named in the header.
 */
public class NXToyGetGameInfoRequest extends NXToyBoltRequest {

    public NXToyGetGameInfoRequest() {
        setPath("/sdk/gameinfo/get");
        setResultClass(NXToyGameInfoResult.class);
        setRequestTag(NXToyRequestType.GetGameInfo.getCode());
        setRequestHeader();
        setMessageBody(new HashMap<String, Object>());
    }
}
