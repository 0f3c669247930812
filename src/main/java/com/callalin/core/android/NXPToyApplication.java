/*
 * Base Application that forwards its two startup hooks to the lifecycle manager. Each super call
 * comes first, so the context is attached and the platform's onCreate has finished before the
 * manager runs.
 */
package com.callalin.core.android;

import android.app.Application;
import android.content.Context;

public class NXPToyApplication extends Application {
    public NXPToyApplication() {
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
