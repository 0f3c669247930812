package kr.co.callalin.mdev.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;

import com.callalin.npaccount.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.android.web.NXWebChromeClient;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** A screen as the SDK's factories make them: the theme goes in the arguments. */
    public static class SampleDialog extends NPDialogFragment {
        int backPresses;

        static SampleDialog newInstance(boolean themed) {
            SampleDialog dialog = new SampleDialog();
            Bundle args = new Bundle();
            if (themed) {
                args.putInt("android:theme", R.style.ToyDialogTheme);
            }
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onBackPressed() {
            backPresses++;
            super.onBackPressed();
        }
    }

    /** A host activity forwarding results as a game must. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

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

        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).hasBeenDismissed());

        dialog.setCancelable(true);
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(dialog).hasBeenDismissed());

        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogFragmentTakesThemeFromArgumentAndClosesOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentManager fragments = activity.getFragmentManager();
        SampleDialog themed = SampleDialog.newInstance(true);
        SampleDialog plain = SampleDialog.newInstance(false);
        themed.showDialog(activity, "themed");
        plain.showDialog(activity, "plain");
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = themed.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(android.R.color.transparent, windowBackground(dialog));
        assertNotEquals(android.R.color.transparent, windowBackground(plain.getDialog()));

        pressBack(dialog);
        fragments.executePendingTransactions();
        assertEquals(1, themed.backPresses);
        assertFalse(dialog.isShowing());
        assertNull(fragments.findFragmentByTag("themed"));
        assertNotNull(fragments.findFragmentByTag("plain"));
    }

    private static int windowBackground(Dialog dialog) {
        TypedValue value = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.resourceId;
    }

    @Test
    public void forwardedResultReachesCallbackOfItsRequestCodeOnce() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final NXWebChromeClient chromeClient = new NXWebChromeClient(activity);
        final List<Uri[]> chosen = new ArrayList<>();
        final List<Integer> otherCodes = new ArrayList<>();
        NPActivityResultManager manager = NPActivityResultManager.getInstance();
        manager.registerActivityResultCallback(7, (requestCode, resultCode, data) -> otherCodes.add(requestCode));
        manager.registerActivityResultCallback(1, (requestCode, resultCode, data) -> {
            chromeClient.getFilePathCallback().onReceiveValue(new Uri[]{data.getData()});
            chromeClient.setFilePathCallback(null);
        });

        ValueCallback<Uri[]> filePathCallback = chosen::add;
        assertTrue(chromeClient.onShowFileChooser(null, filePathCallback, null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));
        assertTrue(otherCodes.isEmpty());

        // used once: a second result for code 1 finds no callback; code 7 is still waiting
        assertFalse(manager.onActivityResult(1, Activity.RESULT_OK, null));
        assertTrue(manager.onActivityResult(7, Activity.RESULT_CANCELED, null));
        assertEquals(List.of(7), otherCodes);
    }
}
