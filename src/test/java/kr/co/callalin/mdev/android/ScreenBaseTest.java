/*
 * Checks NPLoadingDialog on a real activity. Its content is a ProgressBar, and a Back press leaves
 * it showing until setCancelable(true) makes Back dismiss it. Afterwards it can be shown again and
 * dismissed directly.
 */
package kr.co.callalin.mdev.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /**
     * Sends a full Back press, down then up, because a dialog acts on the key release. Idling then
     * runs any dismissal posted to the main looper.
     */
    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadingDialogShowsSpinnerAndIgnoresBackUntilCancelable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NPLoadingDialog dialog = new NPLoadingDialog(activity);

        dialog.show();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProgressBar);

        // Not yet cancelable, so Back neither hides nor dismisses it.
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).hasBeenDismissed());

        dialog.setCancelable(true);
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(dialog).hasBeenDismissed());

        // A dialog dismissed by Back can be shown again and then closed with dismiss.
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
