package kr.co.callalin.npaccount.push;

/**
 * The user's push policies, as NXPPush.setPolicy hands them to the version's setting and
 * NXPPush.getPolicy answers them (NXToyPushPolicyResult.result).
 */
public class NXPPushPolicies
{
    /**
     * Whether the user takes push messages; off until the user turns it on.
     */
    public boolean push;

    public NXPPushPolicies()
    {
    }

    public NXPPushPolicies(boolean push)
    {
        this.push = push;
    }
}
