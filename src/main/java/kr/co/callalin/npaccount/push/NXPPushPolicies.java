package kr.co.callalin.npaccount.push;

/**
 * The user's push policies, as NXPPush.setPolicy hands them to the version's setting.
 */
public class NXPPushPolicies
{
}
