/*
 * Keeps one process-wide registry of callbacks that application classes notify when the
 * application is created. The application's onCreate walks the registered callbacks in the order
 * they were added and hands each the Application. attachBaseContext instead preloads a single
 * class by name.
 */
package com.callalin.core.android;

import android.app.Application;

import com.callalin.core.log.ToyLog;

import java.util.ArrayList;
import java.util.List;

public class NXPApplictaionLifeCycleManager {

    public interface ApplicationLifecycleCallbacks {
        void onCreate(Application application);
    }

    /**
     * Plain ArrayList with no locking, so registration is expected on the same thread that runs
     * onCreateApplication. The same callback added twice is called twice, and remove drops only
     * its first occurrence.
     */
    private List<ApplicationLifecycleCallbacks> lifecycleCallbacks = new ArrayList<ApplicationLifecycleCallbacks>();

    private static class Singleton {
        private static final NXPApplictaionLifeCycleManager instance = new NXPApplictaionLifeCycleManager();
    }

    public static NXPApplictaionLifeCycleManager getInstance() {
        return Singleton.instance;
    }

    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback){
        if(callback != null){
            lifecycleCallbacks.add(callback);
        }
    }

    public void removeApplicationLifeCycleCallbacks(ApplicationLifecycleCallbacks callback){
        lifecycleCallbacks.remove(callback);
    }

    public void onCreateApplication(Application application){
        // Adding or removing a callback from inside onCreate while this loop runs makes the
        // ArrayList iterator throw ConcurrentModificationException.
        for(ApplicationLifecycleCallbacks callback : lifecycleCallbacks){
            callback.onCreate(application);
        }
    }

    public void onAttachBaseContext(Application application) {
        try{
            // Class.forName loads and initializes the class, so its static initializer runs this
            // early. If the lookup fails, the exception is logged at debug level and startup
            // carries on.
            Class.forName("com.callalin.platform.auth.NXPVKontakte");
        }catch(Exception e){
            ToyLog.d("Exception : " + e);
        }
    }
}
