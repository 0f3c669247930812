/*
 * Shows a full-screen password prompt for a fixed email address and, depending on the mode
 * argument, either logs in or looks up the NPSN with that password, then reports the outcome
 * through an NPEmailListener. newInstance packs mode, email and a JSON session into the arguments.
 * onCreate restores the session, and onCreateDialog builds the views and wires their listeners.
 * The login button or the IME done action runs onLoginButtonClick, which dispatches to onLogin or
 * queryNpsn; their async callbacks forward a result bundle and dismiss, show an inline password
 * message, or show a toast. setResultListener must be called before the dialog can report
 * anything, because only the reset-password path checks the listener for null.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyGetNpsnRequest;
import kr.co.callalin.toy.api.request.NXToyLoginRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import com.callalin.core.session.model.NXToySession;

public class NPEmailLoginDialog extends NPDialogFragment implements NXEditText.NPTextChangedListener, TextView.OnEditorActionListener {

	/**
	 * Also used as the fragment tag when onResetPassword re-shows a fresh login dialog.
	 */
	public static final String TAG = "NPEmailLoginDialog";
	/**
	 * newInstance and the other reads use string literals equal to these keys, so renaming a key
	 * means changing those literals too.
	 */
	public static final String KEY_LOGIN_MODE = "mode";
	public static final String KEY_EMAIL_ID = "emailId";
	public static final String KEY_SESSION = "session";

	private NXSoftKeyboardDectectorView softKeyboardDecectorView;
	private NPLocalizedStringWrapper stringWrapper;

	private NXEditText passwordInputEditText;
	private TextView messageAreaTextView;
	private NPLoadingDialog progressDialog;
	private NPEmailListener resultListener;
	private TextView forgotButton;
	private NXCommmonButton loginButton;
	private View topContainer;
	private View midContainer;

	/**
	 * Parsed from the "session" argument in onCreate. It is passed to every request, serialized
	 * into success bundles, and handed to the reset-password dialog.
	 */
	private NXToySession session;

	/**
	 * The session argument is a JSON string; when NXStringUtil.isNotNull rejects it, setSession
	 * falls back to a new NXToySession.
	 */
	public static NPEmailLoginDialog newInstance(int mode, String emailId, String session) {
		NPEmailLoginDialog emailLoginDialog = new NPEmailLoginDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putInt("mode", mode);
		bundle.putString("emailId", emailId);
		bundle.putString("session", session);

		emailLoginDialog.setArguments(bundle);
		return emailLoginDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		stringWrapper = new NPLocalizedStringWrapper(activity);
		softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);
		progressDialog = new NPLoadingDialog(activity);

		// Restored here, before onCreateDialog, so every later request and serialization sees a
		// non-null session.
		setSession(getArguments().getString("session"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.npemail_login);

		WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
		// Adds FLAG_FULLSCREEN and FLAG_LAYOUT_INSET_DECOR to the flags the theme applied.
		windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		dialog.getWindow().setAttributes(windowLayoutParams);
		// The window fills the screen in both directions, so the layout is never shown as a
		// floating box.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		final String emailId = getArguments().getString("emailId");

		topContainer = dialog.findViewById(R.id.topContainer);
		midContainer = dialog.findViewById(R.id.midContainer);
		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		TextView emailIDTextView = (TextView) dialog.findViewById(R.id.tvEmail);
		messageAreaTextView = (TextView) dialog.findViewById(R.id.tvMessageArea);
		passwordInputEditText = (NXEditText) dialog.findViewById(R.id.etPasswordInput);
		forgotButton = (TextView) dialog.findViewById(R.id.forgot_btn);
		loginButton = (NXCommmonButton) dialog.findViewById(R.id.btLogin);

		ImageView emailInputBackButton = (ImageView) dialog.findViewById(R.id.emailBackBtn);
		RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

		titleTextView.setText(stringWrapper.getString(R.string.np_email_login_title));
		emailIDTextView.setText(emailId);
		forgotButton.setText(stringWrapper.getString(R.string.np_btn_forgot));
		loginButton.setText(stringWrapper.getString(R.string.np_btn_login));
		// Stays disabled until onTextChanged sees at least one character.
		loginButton.setEnabled(false);

		messageAreaTextView.setVisibility(View.GONE);
		passwordInputEditText.setHint(stringWrapper.getString(R.string.np_email_login_password_input_hint));
		passwordInputEditText.setTextColorHint(Color.GRAY);
		passwordInputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInputEditText.setTransformationMethod();
		passwordInputEditText.setListener(this);
		passwordInputEditText.setEditorActionListener(this);
		// The DONE action is delivered to onEditorAction, which submits the same way the login
		// button does.
		passwordInputEditText.setImeOption(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// The detector view is stretched over the content so that it can report keyboard show and
		// hide through the two callbacks below.
		dialog.addContentView(softKeyboardDecectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {

			@Override
			public void onShowSoftKeyboard() {
				// After 100 ms the top container is hidden, leaving room for the keyboard. Because
				// this goes through the shared handler, onDestroy has to remove the pending
				// runnable.
				topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100);
			}
		});

		softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {

			@Override
			public void onHiddenSoftKeyboard() {
				// Restores the top container 100 ms after the keyboard is hidden.
				topLayoutHandler.postDelayed(topLayoutShowRunnable, 100);
			}
		});

		forgotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onResetPassword(emailId);
					}
				});
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onLoginButtonClick(emailId);
					}
				});
			}
		});

		emailInputBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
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
				Bundle bundle = new Bundle();
				// Closing reports 90201 with requestTag 4 and the result serialized as JSON under
				// "toyresult", then dismisses the dialog.
				NXToyResult result = new NXToyResult(90201, "user cancel", "user cancel");
				result.requestTag = 4;
				bundle.putString("toyresult", NXJsonUtil.toJsonString(result));
				resultListener.onComplete(result.errorCode, result.errorText, bundle);
				NPEmailLoginDialog.this.dismiss();
			}
		});
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a request is in flight, so no cancellation can be reported before
		// the request's callback runs. This path passes a null bundle with code 90204.
		if(progressDialog.isShowing() == false){
			resultListener.onComplete(90204, "user cancel(onClickBackButton)", null);
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The containers and detector view are hidden in onPause and made visible again here.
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
		// Pending show or hide runnables are dropped so that neither can touch topContainer after
		// the fragment is destroyed.
		topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
		topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
		topLayoutHandler = null;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		// Only DONE is consumed; any other action returns false so the editor's default handling
		// runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			final String emailId = getArguments().getString("emailId");
			onLoginButtonClick(emailId);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A single typed character is enough to hide the forgot button and enable login. Clearing
		// the field also clears and hides any password error left by a 1405 result.
		if (s.length() > 0) {
			forgotButton.setVisibility(View.INVISIBLE);
			loginButton.setEnabled(true);
		} else {
			messageAreaTextView.setText("");
			messageAreaTextView.setVisibility(View.GONE);
			forgotButton.setVisibility(View.VISIBLE);
			loginButton.setEnabled(false);
		}
	}

	public void setResultListener(NPEmailListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * The login button reaches this after its own runOnUiThread post, while onEditorAction calls
	 * it directly. In both cases the mode is read and the progress dialog is shown on the UI
	 * thread before the request starts.
	 */
	private void onLoginButtonClick(final String emailId) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int mode = getArguments().getInt(KEY_LOGIN_MODE);
				progressDialog.show();
				// mode 0 logs in; any other mode only looks up the NPSN
				if (mode == 0) {
					onLogin(emailId);
				} else {
					queryNpsn(emailId);
				}
			}
		});
	}

	private void onLogin(final String emailId) {
		// The request type comes from login type 4, and the same 4 is passed to set below.
		final NXToyLoginRequest loginRequest = (NXToyLoginRequest) NXToyRequestFactory.createRequest(NXToyRequestType.getTypeFromLoginType(4), session);
		loginRequest.set(emailId, passwordInputEditText.getText(), 4);
		loginRequest.setListener(new NXToyRequestListener() {

			@Override
			public void onComplete(NXToyResult result) {
				progressDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("toyresult", NXJsonUtil.toJsonString(result));

				// 0, 1202 and 1301 are forwarded with the session JSON under "toysession". 1201 is
				// forwarded without a session. In all four cases the dialog is dismissed. The
				// progress dialog has already been closed, so other codes leave the dialog open
				// for another try.
				switch (result.errorCode) {
				case 0:
				case 1202:
				case 1301:
					Gson gson = new Gson();
					String json = gson.toJson(session, NXToySession.class);
					bundle.putString("toysession", json);
					resultListener.onComplete(result.errorCode, result.errorText, bundle);
					dismiss();
					break;

				case 1201:
					resultListener.onComplete(result.errorCode, result.errorText, bundle);
					dismiss();
					break;

				// For example, 1405 shows the localized check-password text inline and keeps the
				// dialog open; if the user then empties the field, onTextChanged hides the text
				// again.
				case 1405:
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_login_check_password_msg));
							messageAreaTextView.setVisibility(View.VISIBLE);
						}
					});
					break;

				default:
					// Any unlisted code only shows its errorText as a toast; the listener is not
					// called.
					showToastMessage(result.errorText);
					break;
				}
			}
		});
		loginRequest.execAsync();
	}

	private void queryNpsn(final String emailId) {
		// Mirrors onLogin, but only 0 counts as success with a session attached, and 1203 is
		// forwarded without one.
		final NXToyGetNpsnRequest npsnRequest = (NXToyGetNpsnRequest) NXToyRequestFactory.createRequest(NXToyRequestType.GetNpsnWithEmail, session);
		npsnRequest.set(emailId, passwordInputEditText.getText(), 4);
		npsnRequest.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				progressDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("toyresult", NXJsonUtil.toJsonString(result));

				switch (result.errorCode) {
				case 0:
					Gson gson = new Gson();
					String json = gson.toJson(session, NXToySession.class);
					bundle.putString("toysession", json);
					resultListener.onComplete(result.errorCode, result.errorText, bundle);
					dismiss();
					break;

				case 1203:
					resultListener.onComplete(result.errorCode, result.errorText, bundle);
					dismiss();
					break;

				case 1405:
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_login_check_password_msg));
							messageAreaTextView.setVisibility(View.VISIBLE);
						}
					});
					break;

				default:
					showToastMessage(result.errorText);
					break;
				}
			}
		});
		npsnRequest.execAsync();
	}

	/**
	 * Hands control to the reset-password dialog and dismisses this one. The session is serialized
	 * first so that the reset dialog, or a recreated login dialog, receives the same session.
	 */
	private void onResetPassword(final String emailId) {
		Gson gson = new Gson();
		final String strSession = gson.toJson(session);
		final Activity activity = getActivity();
		NPEmailResetPasswordDialog emailResetPasswordDialog = NPEmailResetPasswordDialog.newInstance(emailId, strSession);
		emailResetPasswordDialog.setResultListener(new NPEmailListener() {

			@Override
			public void onComplete(int errorCode, String errorText, Bundle bundle) {
				// On back, a new login dialog is built with the same mode, email and session and
				// the same listener, because this instance has already been dismissed.
				if (errorCode == NPEmail.CODE_BACK_CLICK) {
					NPEmailLoginDialog emailLoginDialog = NPEmailLoginDialog.newInstance(getArguments().getInt(KEY_LOGIN_MODE), emailId, strSession);
					emailLoginDialog.setResultListener(resultListener);
					emailLoginDialog.show(activity.getFragmentManager(), TAG);
				} else {
					// Some outcomes arrive without a bundle. A result carrying the same code and
					// text with tag 4 is then built, so listeners always receive a "toyresult"
					// entry here.
					if (bundle == null) {
						NXToyResult result = new NXToyResult(errorCode, errorText, errorText, 4);
						bundle = new Bundle();
						bundle.putString("toyresult", NXJsonUtil.toJsonString(result));
					}

					if (resultListener != null) {
						resultListener.onComplete(errorCode, errorText, bundle);
					}
				}
			}
		});
		emailResetPasswordDialog.show(activity.getFragmentManager(), "NPEmailResetPasswordDialog");
		NPEmailLoginDialog.this.dismiss();
	}

	/**
	 * Request callbacks call this directly, so the toast is routed through runOnUiThread to make
	 * sure it is shown on the UI thread.
	 */
	private void showToastMessage(final String text) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Turns the JSON argument into the session field; for a missing argument a fresh NXToySession
	 * is used.
	 */
	private void setSession(String extraData) {
		if (NXStringUtil.isNotNull(extraData) == true) {
			session = NXJsonUtil.fromObject(extraData, NXToySession.class);
		} else {
			session = new NXToySession();
		}
	}

	/**
	 * The no-argument Handler is bound to the Looper of the thread that constructs the fragment,
	 * in newInstance. Both runnables below are posted through it.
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
}
