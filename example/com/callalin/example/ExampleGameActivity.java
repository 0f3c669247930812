package com.callalin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

/**
 * The host game's launcher activity: it brings the SDK up as a game does and prints what it got.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NXToyCommonPreferenceController preferences = NXToyCommonPreferenceController.getInstance();
        preferences.initialize(this);
        NXToySessionManager.getInstance().initialize(this);

        print("service id", NXToySessionManager.getInstance().getSession().getServiceId());
        print("client id", preferences.getClientID());
        print("uuid", preferences.getUUID());
        print("country", preferences.getCountry());
        print("locale", preferences.getLocale());

        NPLoadingDialog loadingDialog = new NPLoadingDialog(this);
        loadingDialog.show();
        print("loading dialog shown", loadingDialog.isShowing());
        loadingDialog.dismiss();
        print("loading dialog closed", !loadingDialog.isShowing());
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
