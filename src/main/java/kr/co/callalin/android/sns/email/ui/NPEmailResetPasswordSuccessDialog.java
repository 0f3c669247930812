/*
 * Shows the confirmation screen after a reset mail has been requested, with the entered address
 * filled into the sub-message. The address and the session JSON string come from the arguments and
 * are passed on unchanged to whichever dialog comes next. The go-back and close buttons both open
 * the email login dialog, and back reopens the reset-password dialog. Each of these hands over the
 * same result listener and then dismisses this dialog. None of these handlers reports a result to
 * the listener itself.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;

public class NPEmailResetPasswordSuccessDialog extends NPDialogFragment {

    public final static String TAG = "NPEmailResetPasswordSuccessDialog";

    public final static String KEY_EMAIL_ID = "emailId";
    public final static String KEY_SESSION = "session";

    private NPEmailListener resultListener;

    /**
     * Both fields are filled in onCreateDialog, and the button handlers and onBackPressed read
     * them to build the next dialog.
     */
    private String emailId;
    /**
     * Kept as JSON rather than parsed, because the next dialogs also receive it as a string
     * argument.
     */
    private String session;

    public static NPEmailResetPasswordSuccessDialog newInstance(String id, String session) {
        NPEmailResetPasswordSuccessDialog resetPasswordSuccessDialog = new NPEmailResetPasswordSuccessDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_EMAIL_ID, id);
        args.putString(KEY_SESSION, session);
        resetPasswordSuccessDialog.setArguments(args);

        return resetPasswordSuccessDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.reset_passwd_success);

        WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();
        // add the fullscreen and inset-decor window flags
        lpWindow.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        dialog.getWindow().setAttributes(lpWindow);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Localized strings come from this wrapper, as in the reset dialog.
        NPLocalizedStringWrapper stringWrapper = new NPLocalizedStringWrapper(getActivity());

        emailId = getArguments().getString(KEY_EMAIL_ID);
        session = getArguments().getString(KEY_SESSION);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        TextView mainMessageTextView = (TextView) dialog.findViewById(R.id.tvMainMessage);
        TextView messageAreaTextView = (TextView) dialog.findViewById(R.id.tvMessageArea);
        NXCommmonButton goBackButton = (NXCommmonButton) dialog.findViewById(R.id.btGoBack);
        RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        titleTextView.setText(stringWrapper.getString(R.string.np_email_reset_password_title));
        mainMessageTextView.setText(stringWrapper.getString(R.string.np_email_reset_success_msg));
        // String.format puts emailId into the localized template; for a template with one %s, the
        // address appears at that spot.
        messageAreaTextView.setText(String.format(stringWrapper.getString(R.string.np_email_reset_success_sub_msg), emailId));
        goBackButton.setText(stringWrapper.getString(R.string.np_btn_go_back));

        goBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the login dialog with the address prefilled and the same session and
                // listener, then dismisses this dialog.
                NPEmailLoginDialog loginDialog = NPEmailLoginDialog.newInstance(0, emailId, session);
                loginDialog.setResultListener(resultListener);
                loginDialog.show(getActivity().getFragmentManager(), "NPEmailLoginDialog");
                dismiss();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close does the same as go-back, reopening login rather than reporting a
                // cancellation.
                NPEmailLoginDialog loginDialog = NPEmailLoginDialog.newInstance(0, emailId, session);
                loginDialog.setResultListener(resultListener);
                loginDialog.show(getActivity().getFragmentManager(), "NPEmailLoginDialog");
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back reopens the reset-password dialog with the same address and session string, which
        // that dialog parses again in its onCreate.
        NPEmailResetPasswordDialog resetPasswordDialog = NPEmailResetPasswordDialog.newInstance(emailId, session);
        resetPasswordDialog.setResultListener(resultListener);
        resetPasswordDialog.show(getActivity().getFragmentManager(), NPEmailResetPasswordSuccessDialog.TAG);
        dismiss();
    }

    /**
     * Must be called before showing, because every handler passes this listener on to the next
     * dialog.
     */
    public void setResultListener(NPEmailListener listener) {
        resultListener = listener;
    }
}
