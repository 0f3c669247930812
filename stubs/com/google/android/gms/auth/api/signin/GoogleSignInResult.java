/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInResult (play-
 * services-auth, not on the class path): the account, or the status of a failed sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.getStatusCode() == 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "GoogleSignInResult{status=" + status + ", account=" + (account == null ? null : account.getId()) + "}";
    }
}
