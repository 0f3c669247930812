package kr.co.callalin.npaccount.push.request.v2;

import com.callalin.core.requestpostman.request.NXToyPushRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device's push token with the push server, with the language and country the
 * messages should be written in.
 */
public class NXToyTokenRequest extends NXToyPushRequest
{
    public NXToyTokenRequest(String pushKey, String countryCode, String localeCode)
    {
        setPath("/push/v2/token");

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("pushKey", pushKey);
        body.put("countryCode", countryCode);
        body.put("localeCode", localeCode);
        setMessageBody(body);
    }
}
