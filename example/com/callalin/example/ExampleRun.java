package com.callalin.example;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import com.callalin.npaccount.R;

import com.callalin.stubserver.StubPlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import kr.co.callalin.mdev.android.view.NXEditText;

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
            Activity activity = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                playUser(activity);
                Thread.sleep(20);
            } while (ExampleGameActivity.pendingCalls.get() > 0 && System.currentTimeMillis() < end);
        } finally {
            server.stop();
        }
    }

    private final Set<Fragment> seen = new HashSet<>();

    /** The user on the SDK's e-mail screens: types the address or the password, presses the button. */
    private void playUser(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null && seen.add(fragment)) {
                View screen = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                type(screen, R.id.etEmailInput, "player@example.com");
                type(screen, R.id.etPasswordInput, "secret1");
                for (int button : new int[]{R.id.btContinue, R.id.btSignUp, R.id.btLogin}) {
                    if (screen.findViewById(button) != null) {
                        screen.findViewById(button).performClick();
                    }
                }
            }
        }
    }

    private static void type(View screen, int field, String text) {
        if (screen.findViewById(field) != null) {
            ((NXEditText) screen.findViewById(field)).setText(text);
        }
    }
}
