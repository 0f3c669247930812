/*
 * Fans the application's activity lifecycle events out to a list of callbacks. One instance, made
 * lazily through a holder class, registers itself with one Application at a time. Each event
 * method walks the list in insertion order and passes on the same arguments. The list is
 * copy-on-write, so callbacks added during a dispatch or from another thread do not disturb an
 * iteration already under way.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.callalin.core.log.ToyLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the SDK's activity callbacks and passes every activity event of the application on to
 * them. Callbacks may be added before or after the manager is registered to the application.
 */
public class NXPActivityLifecycleCallbackManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Each loop iterates over a snapshot, so a callback added mid-dispatch first hears the next
     * event, and no lock is needed. Duplicates are kept, and a callback added twice is called
     * twice per event.
     */
    private final List<Application.ActivityLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<Application.ActivityLifecycleCallbacks>();
    /**
     * The application this manager is registered with; null until the first successful
     * registerToApplication.
     */
    private Application application;

    /**
     * Holder idiom: the instance is created when Singleton is first loaded, on the first
     * getInstance call, and class initialization makes that creation thread-safe.
     */
    private static class Singleton {
        private static final NXPActivityLifecycleCallbackManager instance = new NXPActivityLifecycleCallbackManager();
    }

    public static NXPActivityLifecycleCallbackManager getInstance() {
        return Singleton.instance;
    }

    public void addActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    /**
     * Registers once per application, so the SDK start and the push service may both call it.
     */
    public synchronized void registerToApplication(Application application) {
        // Null and the already registered application are ignored, so repeated calls never
        // register this manager twice or double every event.
        if (application == null || application == this.application) {
            return;
        }
        // Moving to a different application unregisters from the previous one first, so events
        // come from only one application at a time.
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ToyLog.d("NXPActivityLifecycleCallbackManager registered to " + application);
    }

    /**
     * An exception from one callback stops the loop, and the callbacks after it miss this event;
     * the same holds for every dispatch method below.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityDestroyed(activity);
        }
    }
}
