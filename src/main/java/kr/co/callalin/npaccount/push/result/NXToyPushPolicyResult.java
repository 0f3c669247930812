package kr.co.callalin.npaccount.push.result;

import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.toy.api.result.NXToyResult;

/**
 * The answer of NXPPush.getPolicy and setPolicy: the policies in force after the call.
 */
public class NXToyPushPolicyResult extends NXToyResult
{
    public NXPPushPolicies result = new NXPPushPolicies();
}
