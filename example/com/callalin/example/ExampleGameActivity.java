package com.callalin.example;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;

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
    }

    static void print(String name, Object value) {
        System.out.println("[example] " + name + ": " + value);
    }
}
