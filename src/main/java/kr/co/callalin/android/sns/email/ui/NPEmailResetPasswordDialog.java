/*
 * Shows a full-screen dialog where the user enters an email address and asks for a password-reset
 * mail. The arguments bundle carries the prefilled address and a session as a JSON string.
 * onCreate parses that session, and onCreateDialog wires up the views and listeners. The reset
 * button and the keyboard Done action both lead to onResetPassword, which checks the address,
 * shows a loading dialog and sends an asynchronous reset request. On success the dialog is
 * replaced by the success dialog with the same listener and session; otherwise the server's error
 * text is shown as a toast, and the close and back buttons report cancellation to the result
 * listener.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyEmailAccountResetPasswordRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import com.callalin.core.session.model.NXToySession;

public class NPEmailResetPasswordDialog extends NPDialogFragment implements NXEditText.NPTextChangedListener, TextView.OnEditorActionListener {

    public final static String TAG = "NPEmailResetPasswordDialog";

    public final static String KEY_EMAIL_ID = "emailId";
    public final static String KEY_SESSION = "session";

    private NXToySession session;

    /**
     * Posts the two runnables below 100 ms after keyboard events, so the top container's
     * visibility follows the soft keyboard with a short delay.
     */
    private Handler topLayoutHandler = new Handler();
    private Runnable topLayoutShowRunnable = new Runnable() {

        @Override
        public void run() {
            topContainer.setVisibility(View.VISIBLE);
        }
    };
    private Runnable topLayoutGoneRunnable = new Runnable() {

        @Override
        public void run() {
            topContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Top container hidden while the keyboard is up; both containers are also toggled by onResume
     * and onPause.
     */
    private View topContainer;
    private View midContainer;
    private NXSoftKeyboardDectectorView softKeyboardDecectorView;
    private TextView messageAreaTextView;
    private NXEditText emailInputEditText;
    private TextView resetPasswordButton;

    private NPEmailListener resultListener;
    private NPLoadingDialog progressDialog;
    private NPLocalizedStringWrapper stringWrapper;

    /**
     * The session arrives as a JSON string and is turned back into an NXToySession in onCreate
     * through setSession, so callers serialize it first (see moveToSuccessPage).
     */
    public static NPEmailResetPasswordDialog newInstance(String id, String session) {
        NPEmailResetPasswordDialog resetPasswordDialog = new NPEmailResetPasswordDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_EMAIL_ID, id);
        args.putString(KEY_SESSION, session);
        resetPasswordDialog.setArguments(args);

        return resetPasswordDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The string wrapper, keyboard detector and loading dialog are created here, before
        // onCreateDialog runs, because onCreateDialog and the click handlers use all three.
        Activity activity = getActivity();
        stringWrapper = new NPLocalizedStringWrapper(activity);

        softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);

        progressDialog = new NPLoadingDialog(activity);
        setSession(getArguments().getString(KEY_SESSION));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.reset_passwd);

        WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();
        // add the fullscreen and inset-decor window flags
        lpWindow.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        dialog.getWindow().setAttributes(lpWindow);

        // Stretches the dialog window to fill the screen in both directions.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        String emailId = getArguments().getString(KEY_EMAIL_ID);

        topContainer = dialog.findViewById(R.id.topContainer);
        midContainer = dialog.findViewById(R.id.midContainer);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        messageAreaTextView = (TextView) dialog.findViewById(R.id.tvMessageArea);
        emailInputEditText = (NXEditText) dialog.findViewById(R.id.etEmailInput);
        resetPasswordButton = (TextView) dialog.findViewById(R.id.btResetPasswd);
        RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        titleTextView.setText(stringWrapper.getString(R.string.np_email_reset_password_title));
        emailInputEditText.setHint(stringWrapper.getString(R.string.np_email_login_email_input_hint));
        emailInputEditText.setTextColorHint(Color.GRAY);
        emailInputEditText.setListener(this);
        emailInputEditText.setEditorActionListener(this);
        // IME_FLAG_NO_EXTRACT_UI keeps the field inline instead of in a full-screen extract
        // editor, and IME_ACTION_DONE makes the enter key send Done, which onEditorAction turns
        // into a reset request.
        emailInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        emailInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInputEditText.setFocus();
        emailInputEditText.setText(emailId);

        resetPasswordButton.setText(stringWrapper.getString(R.string.np_btn_reset_password));

        messageAreaTextView.setVisibility(View.GONE);

        // The detector view is laid over the whole content area so it can sense the soft keyboard
        // opening and closing.
        dialog.addContentView(softKeyboardDecectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {

            @Override
            public void onShowSoftKeyboard() {
                // Hides the top container once the keyboard appears, leaving room for the input
                // field; the hidden-keyboard listener below brings it back.
                topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100);
            }
        });

        softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {

            @Override
            public void onHiddenSoftKeyboard() {
                topLayoutHandler.postDelayed(topLayoutShowRunnable, 100);
            }
        });

        resetPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks already arrive on the UI thread, and Activity.runOnUiThread runs the
                // action at once in that case, so onResetPassword runs synchronously here.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onResetPassword();
                    }
                });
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
                Bundle data = new Bundle();
                // Close reports error code 90201 with requestTag 4, and also passes the result as
                // JSON under the "toyresult" key; resultListener must be set before the user can
                // tap close.
                NXToyResult result = new NXToyResult(90201, "user cancel", "user cancel");
                result.requestTag = 4;
                data.putString("toyresult", NXJsonUtil.toJsonString(result));
                resultListener.onComplete(result.errorCode, result.errorText, data);
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a reset request is in flight, so the listener never gets a cancel
        // while a result is still pending.
        if (progressDialog.isShowing()) {
            return;
        }

        // Unlike the close button, back reports code 90204 with a null data bundle.
        resultListener.onComplete(90204, "user cancel(onClickBackButton)", null);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        topContainer.setVisibility(View.VISIBLE);
        midContainer.setVisibility(View.VISIBLE);
        softKeyboardDecectorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        topContainer.setVisibility(View.GONE);
        midContainer.setVisibility(View.GONE);
        softKeyboardDecectorView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending runnables are removed so that neither touches topContainer after the fragment is
        // destroyed.
        topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
        topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
        topLayoutHandler = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isHandled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onResetPassword();
            isHandled = true;
        }

        return isHandled;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text enables the reset button; emptying the field also clears and hides the format
        // warning set by onResetPassword.
        if (s.length() > 0) {
            resetPasswordButton.setEnabled(true);
        } else {
            messageAreaTextView.setText("");
            messageAreaTextView.setVisibility(View.GONE);
            resetPasswordButton.setEnabled(false);
        }
    }

    public void setResultListener(NPEmailListener listener) {
        resultListener = listener;
    }

    private void onResetPassword() {
        final String emailId = emailInputEditText.getText();
        // Addresses longer than 50 characters fail without calling isValidEmail; for example, a
        // 51-character address always produces the format warning.
        boolean isEmailFormat = emailId.length() > 50 ? false : NXStringUtil.isValidEmail(emailId);

        if (isEmailFormat) {
            messageAreaTextView.setText("");
            messageAreaTextView.setVisibility(View.GONE);

            // The loading dialog stays up until the request listener dismisses it, and
            // onBackPressed checks it to block back presses meanwhile.
            progressDialog.show();

            // The factory builds the request from the type and the session parsed in onCreate; the
            // cast relies on the factory returning the reset-password request class for this type.
            NXToyEmailAccountResetPasswordRequest resetPasswordRequest = (NXToyEmailAccountResetPasswordRequest)NXToyRequestFactory.createRequest(NXToyRequestType.EmailAccountResetPassword, session);
            resetPasswordRequest.setUserID(emailId);

            resetPasswordRequest.setListener(new NXToyRequestListener() {

                @Override
                public void onComplete(final NXToyResult result) {
                    // NXToyRequestPostman calls back on the main thread, so the dialogs can be
                    // changed here.
                    progressDialog.dismiss();

                    // An errorCode of 0 means success; any other code leaves this dialog open and
                    // shows the server's errorText as a toast.
                    if (result.errorCode == 0) {
                        moveToSuccessPage(emailId);
                    } else {
                        showToastMessage(result.errorText);
                    }
                }
            });
            resetPasswordRequest.execAsync();
        } else {
            messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_reset_check_email_format_warning_msg));
            messageAreaTextView.setVisibility(View.VISIBLE);
            // Marks the input field with the failure background alongside the warning text.
            emailInputEditText.setBackgroundResource(R.drawable.form_fail);
        }
    }

    /**
     * Hands off to the success dialog with the entered address, the same session and the same
     * listener, and shows it before this dialog is dismissed.
     */
    private void moveToSuccessPage(String emailId) {
        // The session is serialized back to JSON because the next dialog takes it through its
        // string arguments.
        String sessionJson = new Gson().toJson(session, NXToySession.class);

        NPEmailResetPasswordSuccessDialog resetPasswordSuccessDialog = NPEmailResetPasswordSuccessDialog.newInstance(emailId, sessionJson);
        resetPasswordSuccessDialog.setResultListener(resultListener);
        resetPasswordSuccessDialog.show(getActivity().getFragmentManager(), NPEmailResetPasswordSuccessDialog.TAG);
        dismiss();
    }

    private void showToastMessage(final String message) {
        // Posts the toast through the activity so it is shown on the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSession(String sessionJson) {
        // A session string rejected by isNotNull falls back to a new, empty NXToySession, so
        // session is set on both paths before any request is built.
        if (NXStringUtil.isNotNull(sessionJson)) {
            session = NXJsonUtil.fromObject(sessionJson, NXToySession.class);
        } else {
            session = new NXToySession();
        }
    }
}
