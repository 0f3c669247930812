/*
 * Multidex variant of the toy Application, with the same forwarding to the lifecycle manager.
 * MultiDexApplication's attachBaseContext installs the secondary dex files, so it must run before
 * the manager loads a class by name.
 */
package com.callalin.core.android;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class NXPToyMultidexApplication extends MultiDexApplication {

    public NXPToyMultidexApplication() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        NXPApplictaionLifeCycleManager.getInstance().onAttachBaseContext(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        NXPApplictaionLifeCycleManager.getInstance().onCreateApplication(this);
    }

}
