package com.callalin.testsupport;

import android.app.Activity;
import android.os.Looper;

import com.callalin.stubserver.StubPlatformServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.NPAccount;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test start: the stand-in platform server on a loopback port and the SDK brought up from
 * the host manifest.
 */
public class TestSdk {

    public static StubPlatformServer startServerAndSdk() throws Exception {
        StubPlatformServer server = StubPlatformServer.start();
        startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        return server;
    }

    /**
     * The SDK's start, NPAccount.getInstance(Activity), made anew for this test's application
     * (Robolectric keeps static singletons from test to test).
     */
    public static NPAccount startSdk(Activity activity) throws Exception {
        Field instance = NPAccount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return NPAccount.getInstance(activity);
    }

    /** Runs the main looper until the condition holds (answers arrive from worker threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
