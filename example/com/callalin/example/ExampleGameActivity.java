package com.callalin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.model.NXToySession;

import java.util.concurrent.atomic.AtomicInteger;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.gcm.NPGcmUtil;
import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;
import kr.co.callalin.npaccount.listener.NPGCMListener;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShopDialog;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The host game's launcher activity: it starts the SDK as a game does, calls it and prints what
 * each call produced.
 */
public class ExampleGameActivity extends Activity {
    /** Calls whose answer has not arrived yet; the runner waits for none. */
    static final AtomicInteger pendingCalls = new AtomicInteger();
    /** The game's push token, as Firebase would hand it to the game. */
    static final String PUSH_TOKEN = "example-fcm-token";
    /** The game's sender id for GCM. */
    static final String GCM_SENDER_ID = "example-gcm-sender";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NPAccount account = NPAccount.getInstance(this);

        // Opened from a push notification: the SDK reports the click when this activity starts.
        Bundle pushClick = getIntent().getBundleExtra(NXPBaseFcmMessagingService.TOY_PUSH_CLICK_EVENT_EXTRA);
        if (pushClick != null) {
            print("opened from push", pushClick.getString("pushId"));
            return;
        }

        print("service id", account.serviceID);
        print("client id", NXToyCommonPreferenceController.getInstance().getClientID());
        print("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
        print("locale", account.getLocale().getLocaleCode());
        print("country", account.getCountry().getCountryCode());
        print("login type", account.getLoginType());

        NPLoadingDialog loadingDialog = new NPLoadingDialog(this);
        loadingDialog.show();
        print("loading dialog shown", loadingDialog.isShowing());
        loadingDialog.dismiss();
        print("loading dialog closed", !loadingDialog.isShowing());

        // The web boards: the notice board and shop 1 (the runner prints what each loaded).
        NPNoticeDialog.newInstance().showDialog(this, NPNoticeDialog.TAG);
        NPShopDialog.newInstance(1).showDialog(this, NPShopDialog.TAG);

        pendingCalls.incrementAndGet();
        account.getPolicy("terms", new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                print("policy answer", result);
                print("policy codes", ((NXToyPolicyResult) result).result.policy.size());
                pendingCalls.decrementAndGet();
            }
        });

        NXPPush.registerPush(this, PUSH_TOKEN);
        print("push token registered", PUSH_TOKEN);
        print("google play services", NPGoogleSignIn.isAvailable(this, false));

        // GCM: register with the sender id; the registration id is kept with the app version.
        pendingCalls.incrementAndGet();
        NPGcmUtil.gcmInit(this, GCM_SENDER_ID, new NPGCMListener() {
            @Override
            public void onResult(int status) {
                print("gcm init status", status);
                print("gcm registration id", NPGcmUtil.getRegistrationId(ExampleGameActivity.this));
                pendingCalls.decrementAndGet();
            }
        });

        // E-mail login with a new address (the runner types it and the password in the screens):
        // check, sign-up and a session; then a second login with the same address and password.
        final NPEmail email = new NPEmail(this);
        pendingCalls.incrementAndGet();
        email.login(this, new NPAuthListener() {
            @Override
            public void onResult(int code, String text, Bundle data) {
                printEmailLogin("first e-mail login", code, data);
                email.login(ExampleGameActivity.this, new NPAuthListener() {
                    @Override
                    public void onResult(int code, String text, Bundle data) {
                        printEmailLogin("second e-mail login", code, data);
                        pendingCalls.decrementAndGet();
                    }
                });
            }
        });
    }

    private static void printEmailLogin(String name, int code, Bundle data) {
        print(name + " code", code);
        NXToySession session = NXJsonUtil.fromObject(data.getString(NPEmail.KEY_TOY_SESSION), NXToySession.class);
        print(name + " npsn", session.getNpsn());
        print(name + " session", session);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK's screens get the results of what they started (file chooser, sign-in).
        NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    static void print(String name, Object value) {
        System.out.println("[example] " + name + ": " + value);
    }
}
