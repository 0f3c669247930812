package com.callalin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.model.NXToySession;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NPAccountForUnityObject;
import kr.co.callalin.npaccount.gcm.NPGcmUtil;
import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPGCMListener;
import kr.co.callalin.npaccount.plate.NXToyPlateManager;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.result.NXToyPushPolicyResult;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShopDialog;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundDialog;
import kr.co.callalin.toy.android.ui.etc.NPShareDialog;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyShareResult;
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

        // The base plate of customer service (group 0), the terms list and the game info (the runner
        // prints each and taps the plate's "My Account").
        NXToyPlateManager plateManager = NXToyPlateManager.getInstance(this);
        plateManager.showCustomerService(this, Collections.<String, Object>singletonMap("character", "Hero"));
        plateManager.showTermsList(this, "Terms");
        plateManager.showGameInfo(this);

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

        // The push policy: read it, then turn it the other way.
        pendingCalls.incrementAndGet();
        NXPPush.getPolicy(this, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                NXPPushPolicies policies = ((NXToyPushPolicyResult) result).result;
                print("push policy", result);
                NXPPush.setPolicy(ExampleGameActivity.this, new NXPPushPolicies(!policies.push), new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        print("push policy changed", result);
                        pendingCalls.decrementAndGet();
                    }
                });
            }
        });

        // The push settings screen; the player's choice comes back once confirmed.
        NXPPush.showPushSettingDialog(this, new NXPPushMenuOption("Settings", null, null), new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                print("push settings result", result);
            }
        });
        print("push settings screen", "opened");

        // Banners: the ending banner group is fetched now (the ending banner shows what it stored),
        // and the starting banners are shown (the runner taps their button).
        pendingCalls.incrementAndGet();
        NXBannerManager.getInstance(this).getBanners(0, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                print("ending banners", ((NXToyBannerListResult) result).result.bannerList.size());
                pendingCalls.decrementAndGet();
            }
        });
        NXBannerManager.getInstance(this).showBanner(this, 1, new NPBannerListener() {
            @Override
            public void onFailed(NXToyResult result) {
                print("starting banner failed", result);
            }

            @Override
            public void onDismissBanner() {
                print("starting banner", "closed");
            }

            @Override
            public void onBannerClick(Activity activity, String landInfo) {
                print("starting banner land info", landInfo);
            }
        });

        // Unity's part: the bridge object loads its fields, then runs two calls whose answers go
        // to the engine's game object (the runner prints what reached it).
        NPAccountForUnityObject unity = new NPAccountForUnityObject(this);
        for (String name : new String[]{"loadCountry", "loadLocale", "loadLoginType", "loadUUID"}) {
            unity.ExecuteMethod(this, name, null, null);
        }
        print("unity fields", "country " + unity.country + ", locale " + unity.locale + ", login type " + unity.loginType + ", uuid " + unity.uuid);
        unity.ExecuteMethod(this, "getPolicy", "{}", "OnGetPushPolicy");
        unity.ExecuteMethod(this, "getBanners", "{\"groupCode\":1}", "OnGetBanners");
    }


    private static void printEmailLogin(String name, int code, Bundle data) {
        print(name + " code", code);
        NXToySession session = NXJsonUtil.fromObject(data.getString(NPEmail.KEY_TOY_SESSION), NXToySession.class);
        print(name + " npsn", session.getNpsn());
        print(name + " session", session);
    }

    /**
     * The restore screen, for the game data backed up from the base plate (the runner types the
     * code it showed).
     */
    void restoreGameData() {
        NPDataRestoreDialog restore = NPDataRestoreDialog.newInstance(null);
        restore.setResultListener(new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                print("data restore result", result);
            }
        });
        restore.showDialog(this, NPDataRestoreDialog.TAG);
    }

    /**
     * The age check before the player buys an item (the runner picks the buyer's birth month).
     */
    void checkPurchase(final String buyer) {
        NPSettlementFundDialog check = NPSettlementFundDialog.newInsatnce("Gem Pack", "480 JPY");
        check.setResultListener(new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                print("purchase check of " + buyer, result);
            }
        });
        check.showDialog(this, NPSettlementFundDialog.TAG);
    }

    /**
     * The share screen with an invitation (the runner picks a target).
     */
    void share() {
        NPShareDialog share = NPShareDialog.newInstance("Example Quest", "Join my guild!", "https://game.example/invite");
        share.setResultListener(new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                print("shared through app no.", ((NXToyShareResult) result).result.shareAppNo);
            }
        });
        share.showDialog(this, NPShareDialog.TAG);
    }

    /**
     * Leaving the game shows the ending banner; its exit button ends the game.
     */
    @Override
    public void onBackPressed() {
        NXBannerManager.getInstance(this).showEndingBanner(this, new NPEndingBannerListener() {
            @Override
            public void onBannerClick(Activity activity, String landInfo) {
                print("ending banner land info", landInfo);
            }

            @Override
            public void onExit(Activity activity) {
                print("ending banner", "exit");
                activity.finish();
            }

            @Override
            public void onDismissBanner() {
                print("ending banner", "closed");
            }
        });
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
