/*
 * Keeps the push policies only in the common preferences as JSON and answers each call
 * synchronously with a success result. getPolicy parses the stored string, or gives default
 * policies with push false when nothing is stored; setPolicy overwrites the stored JSON and echoes
 * the given policies back.
 */
package kr.co.callalin.npaccount.push.v1;

import android.content.Context;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;

import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.npaccount.push.result.NXToyPushPolicyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Version 1 setting: the push server knows no version 1 device, so the policies are kept only in
 * the nxpPushPolicies preference and the push key is not used. The listener is answered at once.
 */
public class NXPPushSettingImplV1 implements NXPPushSetting
{
    @Override
    public void getPolicy(Context context, NPListener listener)
    {
        String storedPolicies = NXToyCommonPreferenceController.getInstance().getPushPolicies();
        NXToyPushPolicyResult result = createResult();
        // With nothing stored, the result keeps its default NXPPushPolicies, whose push is false.
        if (NXStringUtil.isNotNull(storedPolicies))
        {
            result.result = NXJsonUtil.fromObject(storedPolicies, NXPPushPolicies.class);
        }

        if (listener != null)
        {
            listener.onResult(result);
        }
    }

    @Override
    public void setPolicy(Context context, NXPPushPolicies policies, String pushKey, NPListener listener)
    {
        // Saved before the listener runs, so a getPolicy made from inside the listener already
        // sees the new value.
        NXToyCommonPreferenceController.getInstance().setPushPolicies(NXJsonUtil.toJsonString(policies));
        NXToyPushPolicyResult result = createResult();
        // The caller's own object is handed back, not a parsed copy.
        result.result = policies;

        if (listener != null)
        {
            listener.onResult(result);
        }
    }

    /**
     * Each result built here reports success with an empty error text.
     */
    private NXToyPushPolicyResult createResult()
    {
        NXToyPushPolicyResult result = new NXToyPushPolicyResult();
        result.errorCode = NXToyErrorCode.SUCCESS.getCode();
        result.errorText = "";
        return result;
    }
}
