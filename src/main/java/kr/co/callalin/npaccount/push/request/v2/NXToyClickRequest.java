package kr.co.callalin.npaccount.push.request.v2;

import com.callalin.core.requestpostman.request.NXToyPushRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the push server that the user opened the app from a push message's notification.
 */
public class NXToyClickRequest extends NXToyPushRequest
{
    public NXToyClickRequest(String pushId, String googleMessageId)
    {
        setPath("/push/v2/click");

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("pushId", pushId);
        body.put("messageId", googleMessageId);
        setMessageBody(body);
    }
}
