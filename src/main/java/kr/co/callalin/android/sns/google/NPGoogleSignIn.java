/*
 * Puts Google Sign-In behind the NPAuthPlugin interface and reports each outcome to an
 * NPAuthListener as a result code, a message and an optional Bundle. The constructor builds one
 * GoogleApiClient and starts connecting it, and every other method uses that shared client.
 * Logout, getUserInfo and isConnect answer CODE_GOOGLE_NOT_CONNECTED while the client is not yet
 * connected. Interactive login launches Google's sign-in activity and gets the result back through
 * NPActivityResultManager under RC_SIGN_IN; handleSignInResult then turns that result into a
 * bundle. Silent sign-in supplies the profile for getUserInfo and the check for isConnect.
 */
package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.log.NXLog;

public class NPGoogleSignIn extends NPAuthPlugin implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Returned by getServiceName and stored under KEY_SNS_NAME in the token and login bundles.
     */
    final public static String SERVICE_NAME = "google";

    /**
     * Plugin-specific result codes, passed to NPAuthListener.onResult in place of SUCCESS.
     */
    static final public int CODE_GOOGLE_GET_PERSON_FAILED = 90601;
    static final public int CODE_GOOGLE_GET_TOKEN_FAILED = 90602;
    static final public int CODE_GOOGLE_GET_USERINFO_CONNECT_FAILED = 90603;
    static final public int CODE_GOOGLE_GET_FRIENDS_CONNECT_FAILED = 90604;
    static final public int CODE_GOOGLE_GAME_LOAD_ACHEIVE_FAIL = 90605;
    static final public int CODE_GOOGLE_GET_FRIENDS_LOAD_DATA_FAILED = 90606;
    static final public int CODE_GOOGLE_EXPIRE_TOKEN = 90607;
    static final public int CODE_GOOGLE_LOGIN_GET_USERINFO_FAIL = 90608;
    static final public int CODE_GOOGLE_GET_USERINFO_FAIL = 90609;
    static final public int CODE_GOOGLE_LOGIN_FAIL = 90610;
    static final public int CODE_GOOGLE_NOT_CONNECTED = 90611;
    static final public int CODE_GOOGLE_RECOVERABLE_ERROR = 90612;
    static final public int CODE_GOOGLE_NOT_SUPPORT_DEVICE = 90613;
    static final public int CODE_GOOGLE_LOAD_CURRENT_PLAYER_SCORE_FAIL = 90614;
    static final public int CODE_GOOGLEGAME_CAPTURE_STATE_ALREADY_START = 90615;
    static final public int CODE_GOOGLEGAME_PLAYER_STATS_FAIL = 90616;
    static final public int CODE_GOOGLEGAME_PLAYER_STATS_NULL = 90617;
    static final public int CODE_GOOGLEGAME_LOGIN_USER_CANCEL = 90618;

    /**
     * This one client serves every call, and its connected state decides which branch each method
     * takes.
     */
    private final GoogleApiClient mGoogleApiClient;
    /**
     * These match the values ConnectionResult uses for success (0) and a missing Play services
     * install (1), so isAvailable's return value can be compared against them directly.
     */
    static final public int SUCCESS = 0;
    static final public int SERVICE_MISSING = 1;

    /**
     * Returns the raw Play services status code for the device. The caller decides what to do with
     * it; for example, 0 means the services are ready.
     */
    public static int isAvailable(Activity activity, boolean bShowErrorDialog) {
        int supportVal = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity
                .getApplicationContext());

        // The dialog is offered only when the error is one the user can fix and the caller asked
        // for it. Any other status code is just returned.
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isUserResolvableError(supportVal) && bShowErrorDialog) {
            NPGoogleSignIn.showGoogleErrorDialog(activity, supportVal);
        }

        return supportVal;
    }

    /**
     * 9001 is the request code the resolution dialog reports back with. 9010 must be the same in
     * both the callback registration and startActivityForResult, or the sign-in result is never
     * routed back.
     */
    static final public int REQUEST_PLAY_SERVICES_RESOLUTION = 9001;
    static final public int RC_SIGN_IN = 9010;

    public static void showGoogleErrorDialog(final Activity activity, final int errorCode) {
        // Dialogs must be shown on the main thread, so the call is posted there and may run after
        // this method has returned.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                com.google.android.gms.common.GoogleApiAvailability.getInstance()
                        .getErrorDialog(activity, errorCode,
                                REQUEST_PLAY_SERVICES_RESOLUTION).show();
            }
        });
    }

    /**
     * The sign-in options ask for ID, email and profile, which is what getUserInfo and
     * handleSignInResult read from the account.
     */
    public NPGoogleSignIn(Context context) {
        super(context);


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .build();



        // Registering this object as the connection callback is required by the builder, even
        // though onConnected does nothing.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // Connecting is asynchronous, so calls made right after construction can see isConnected()
        // as false and take their not-connected branch.
        mGoogleApiClient.connect();

    }

    @Override
    public void login(Activity activity, final NPAuthListener listener) {

        // The callback is registered before the activity starts so the result has a handler when
        // it comes back.
        NPActivityResultManager.getInstance().registerActivityResultCallback(RC_SIGN_IN, new NPActivityResultManager.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == RC_SIGN_IN) {
                    // Example: RESULT_CANCELED (0) gives 90618 "user cancel". Any other non-OK
                    // code, such as 5, gives 90610 with the message "google error code:5".
                    if(resultCode == Activity.RESULT_OK) {
                        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                        handleSignInResult(result,listener);

                    }
                    else if( resultCode== Activity.RESULT_CANCELED ) {
                        listener.onResult(CODE_GOOGLEGAME_LOGIN_USER_CANCEL, "user cancel", null);
                    }
                    else{
                        listener.onResult(CODE_GOOGLE_LOGIN_FAIL, "google error code:" + resultCode, null);
                    }
                }
            }
        });
        // The intent is built from the shared client, and the outcome arrives only through the
        // callback registered above.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);

    }


    @Override
    public void logout(Context context, final NPAuthListener listener) {
        // When the client is not connected, the listener is told so, as getUserInfo does.
        if (mGoogleApiClient.isConnected()) {
            // SUCCESS is reported once sign-out returns a result. A null listener is allowed here.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (listener != null) {
                        listener.onResult(SUCCESS, "", null);
                    }
                }
            });
        } else if (listener != null) {
            listener.onResult(CODE_GOOGLE_NOT_CONNECTED, "api client not connected", null);
        }
    }

    @Override
    public void getUserInfo(Context context, final NPAuthListener listener) {
        if (mGoogleApiClient.isConnected()) {

            // Silent sign-in reuses the previously granted account without showing UI, and its
            // result arrives on a callback.
            Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {

                    if (googleSignInResult.isSuccess()) {
                        NXLog.debug("isSuccess");
                        GoogleSignInAccount acct = googleSignInResult.getSignInAccount();
                        NXLog.debug("ppp " + acct.getId());

                        Bundle userInfoBundle = new Bundle();
                        // The display name fills both KEY_ACCOUNTNAME and KEY_PERSON_NAME.
                        // KEY_PICTURE_URL becomes an empty string when the account has no photo.
                        userInfoBundle.putString("KEY_ID", acct.getId());
                        userInfoBundle.putString("KEY_ACCOUNTNAME", acct.getDisplayName());
                        userInfoBundle.putString("KEY_EMAIL", acct.getEmail());
                        userInfoBundle.putString("KEY_PERSON_NAME", acct.getDisplayName());
                        userInfoBundle.putString("KEY_PICTURE_URL", acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "");

                        listener.onResult(SUCCESS, "", userInfoBundle);

                    } else {
                        NXLog.debug("isFailed");
                        // A connected client with no reusable sign-in is reported as 90601 here,
                        // but isConnect reports the same case as 90611.
                        listener.onResult(CODE_GOOGLE_GET_PERSON_FAILED, "silent login failed", null);
                    }
                }
            });

        } else {
            listener.onResult(CODE_GOOGLE_NOT_CONNECTED,"api client not connected",null);
        }
    }

    @Override
    public void getFriends(Context context, boolean nextPage, NPAuthFriendsListener friendsListener) {
        // Friend lists are not offered. The listener always gets code 90200 with "not support" and
        // no data.
        friendsListener.onResult(90200, "not support", false, null);
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        // No request is made. The listener always gets SUCCESS with the service name and the fixed
        // string "GoogleSignIn_Token", the same pair handleSignInResult puts in the login bundle.
        Bundle userInfoBundle = new Bundle();
        userInfoBundle.putString("KEY_SNS_NAME", SERVICE_NAME);
        userInfoBundle.putString("KEY_ACCESSTOKEN", "GoogleSignIn_Token");


        listener.onResult(SUCCESS, "", userInfoBundle);
    }

    @Override
    public void isConnect(Context context, final NPAuthListener listener) {
        // Unlike isConnected(), this also requires a successful silent sign-in, so it reflects a
        // signed-in user rather than just a live client.
        if (mGoogleApiClient.isConnected()) {

            Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {

                    if (googleSignInResult.isSuccess()) {
                        NXLog.debug("isSuccess");
                        listener.onResult(SUCCESS, "", null);
                    } else {
                        NXLog.debug("isFailed");
                        listener.onResult(CODE_GOOGLE_NOT_CONNECTED,"silent login failed",null);
                    }
                }
            });


        } else {
            listener.onResult(CODE_GOOGLE_NOT_CONNECTED,"api client not connected",null);
        }
    }

    @Override
    public boolean isConnected() {
        // Reports only the client connection state, not whether a user is signed in.
        return mGoogleApiClient.isConnected();
    }

    /**
     * Connection events need no handling because every method checks isConnected() at call time.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Shared by login's activity callback. The listener may be null, and each branch checks for
     * that.
     */
    public void handleSignInResult(GoogleSignInResult result, NPAuthListener loginListener) {
        NXLog.debug("handleSignInResult:" + result.toString());
        if (result.isSuccess()) {
            // Signed in successfully.
            GoogleSignInAccount acct = result.getSignInAccount();

            // The login bundle carries the ID, service name, token string and email, but no
            // display name or photo, unlike getUserInfo.
            Bundle userInfoBundle = new Bundle();
            userInfoBundle.putString("KEY_ID", acct.getId());
            userInfoBundle.putString("KEY_SNS_NAME", SERVICE_NAME);
            userInfoBundle.putString("KEY_ACCESSTOKEN", "GoogleSignIn_Token");
            userInfoBundle.putString("KEY_EMAIL", acct.getEmail());

            if (loginListener != null){
                loginListener.onResult(SUCCESS, "", userInfoBundle);
            }

        } else {
            if (loginListener != null) {
                // On failure, Google's own status code and message are passed through unchanged,
                // so callers can receive codes outside this class's 906xx range.
                loginListener.onResult(result.getStatus().getStatusCode(), result.getStatus().getStatusMessage(), null);
            }
        }
    }


}
