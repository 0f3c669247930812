package com.callalin.example;

import android.os.Looper;

import com.callalin.stubserver.StubPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host app under Robolectric: the stand-in platform server, the application,
 * then its launcher activity, and waits for the answers of its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubPlatformServer server = StubPlatformServer.start();
        ExampleGameActivity.print("platform server", server.getUrl());
        try {
            Robolectric.buildActivity(ExampleGameActivity.class).setup();
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            } while (ExampleGameActivity.pendingCalls.get() > 0 && System.currentTimeMillis() < end);
        } finally {
            server.stop();
        }
    }
}
