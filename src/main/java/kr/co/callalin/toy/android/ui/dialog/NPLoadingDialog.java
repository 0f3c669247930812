/*
 * A full-screen progress dialog with no title and a transparent background, which keeps its own
 * shown flag and ignores the back key unless it has been made cancelable. The show, dismiss and
 * setCancelable overrides update the flags that isShowing and onBackPressed read.
 */
package kr.co.callalin.toy.android.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NXDialog;

public class NPLoadingDialog extends NXDialog {
    /**
     * Set by show() and cleared by dismiss(). isShowing() returns this flag instead of the
     * superclass state, so it reflects only calls made through these overrides.
     */
    private boolean isShow = false;
    /**
     * Holds the last value given to setCancelable, so onBackPressed can check it. It starts false,
     * so back presses are swallowed until setCancelable(true) is called.
     */
    private boolean isCancelable = false;

    public NPLoadingDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.nx_progressbar_big_style);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShow = false;
    }

    @Override
    public void onBackPressed() {
        if (isCancelable) {
            super.onBackPressed();
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        isCancelable = flag;
    }

    @Override
    public void show() {
        super.show();
        isShow = true;
    }

    @Override
    public boolean isShowing() {
        return isShow;
    }
}
