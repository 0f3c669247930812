package kr.co.callalin.npaccount.push.request.v2;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.request.NXToyPushRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.push.result.NXToyPushPolicyResult;

/**
 * Asks the push server for this device's push policies; the device is named by its uuid.
 */
public class NXToyGetPushPolicyRequest extends NXToyPushRequest
{
    public NXToyGetPushPolicyRequest()
    {
        setPath("/push/v2/policy/get");
        setResultClass(NXToyPushPolicyResult.class);

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
        setMessageBody(body);
    }
}
