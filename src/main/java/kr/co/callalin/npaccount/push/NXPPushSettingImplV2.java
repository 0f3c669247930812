/*
 * Reads and writes the push policies on the push server through the request postman. Both calls
 * share one listener builder: on success it caches the returned policies as JSON in the common
 * preferences, on failure it only logs, and in both cases it passes the result on to the caller's
 * listener. Neither method uses its Context.
 */
package kr.co.callalin.npaccount.push;

import android.content.Context;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.result.NXToyResult;

import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.npaccount.push.request.v2.NXToyGetPushPolicyRequest;
import kr.co.callalin.npaccount.push.request.v2.NXToySetPushPolicyRequest;
import kr.co.callalin.npaccount.push.result.NXToyPushPolicyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Version 2 setting: the policies live on the push server. The policies the server answers are
 * kept in the nxpPushPolicies preference, so it holds what the server last confirmed.
 */
public class NXPPushSettingImplV2 implements NXPPushSetting
{
    @Override
    public void getPolicy(Context context, NPListener listener)
    {
        NXToyRequestPostman.getInstance().postRequest(new NXToyGetPushPolicyRequest(), createRequestListener(listener));
    }

    @Override
    public void setPolicy(Context context, NXPPushPolicies policies, String pushKey, NPListener listener)
    {
        // The push key goes with the policies; the local cache changes only once the server
        // answers with success.
        NXToyRequestPostman.getInstance().postRequest(new NXToySetPushPolicyRequest(policies, pushKey), createRequestListener(listener));
    }

    private NXToyRequestListener createRequestListener(final NPListener listener)
    {
        return new NXToyRequestListener()
        {
            @Override
            public void onComplete(NXToyResult nxToyResult)
            {
                // Only a success code updates the cache, so a failed call leaves the last
                // confirmed policies in place.
                if (nxToyResult.errorCode == NXToyErrorCode.SUCCESS.getCode())
                {
                    // The cast holds because both requests declare NXToyPushPolicyResult as their
                    // result class.
                    NXToyPushPolicyResult policyResult = (NXToyPushPolicyResult) nxToyResult;
                    // The answer's policies, not the ones sent, are stored, so the preference
                    // mirrors the server.
                    NXToyCommonPreferenceController.getInstance().setPushPolicies(NXJsonUtil.toJsonString(policyResult.result));
                }
                else
                {
                    ToyLog.d("push policy error:" + nxToyResult.errorCode + " , message:" + nxToyResult.errorText);
                }

                // A null listener is allowed; the cache is still updated before this check.
                if (listener != null)
                {
                    listener.onResult(nxToyResult);
                }
            }
        };
    }
}
