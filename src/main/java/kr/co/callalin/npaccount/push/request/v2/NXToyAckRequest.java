package kr.co.callalin.npaccount.push.request.v2;

import com.callalin.core.requestpostman.request.NXToyPushRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the push server that a push message reached the device.
 */
public class NXToyAckRequest extends NXToyPushRequest
{
    public NXToyAckRequest(String pushId, String googleMessageId)
    {
        setPath("/push/v2/ack");

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("pushId", pushId);
        body.put("messageId", googleMessageId);
        setMessageBody(body);
    }
}
