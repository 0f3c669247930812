/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (play-
 * services-auth, not on the class path). A plain stand-in: it answers as a device with Play
 * services on which no account is signed in, until setSignedInAccount gives one (the account the
 * user would pick on the sign-in screen). Answers come on the main thread.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Play services' code for "no account signed in" (GoogleSignInStatusCodes.SIGN_IN_REQUIRED). */
    public static final int SIGN_IN_REQUIRED = 4;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static volatile GoogleSignInAccount signedInAccount;

    /** The account that signing in gives; null for none. */
    public static void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    /** The result the sign-in screen returned: the signed-in account, or SIGN_IN_REQUIRED. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return currentResult();
    }

    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new PendingResult<GoogleSignInResult>(currentResult());
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult<Status>(new Status(0, null));
    }

    private static GoogleSignInResult currentResult() {
        GoogleSignInAccount account = signedInAccount;
        if (account == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED"));
        }
        return new GoogleSignInResult(account, new Status(0, null));
    }
}
