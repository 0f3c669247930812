/*
 * Collects an email address in a fullscreen dialog, checks its format, asks the server whether it
 * is registered, and hands the answer to the listener given to setResultListener. The session JSON
 * passed to newInstance travels in the fragment arguments and is parsed in onCreate, before
 * onCreateDialog builds the views. An address given through setEmailId before the dialog is shown
 * is prefilled at that point. The continue button and the keyboard Done action both go through
 * onContinue, while back and close report cancel code 90201. A soft-keyboard detector hides the
 * top area while the keyboard is up, using delayed runnables that onDestroy cancels.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyCheckEmailAccountRegisteredRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyCheckEmailAccountRegisteredResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import com.callalin.core.session.model.NXToySession;

/**
 * email을 입력을 받고 결과를 던져줍니다.
 *
 */
public class NPEmailLoginCheckDialog extends NPDialogFragment implements NXEditText.NPTextChangedListener, TextView.OnEditorActionListener {
	public static final String KEY_SESSION = "session";
	public static final String TAG = "NPEmailLoginCheckDialog";
	/**
	 * Full-size overlay added over the content so the dialog is told when the keyboard shows or
	 * hides.
	 */
	private NXSoftKeyboardDectectorView softKeyboardDecectorView;
	/**
	 * Receives the check result or a cancel; onContinue calls it without a null check, so it must
	 * be set before a check can finish.
	 */
	private NXPEmailLoginCheckListener resultListener;
	
	private TextView messageAreaTextView;
	private NXEditText emailIdInputEditText;
	private NXCommmonButton continueButton;
	
	private NPLoadingDialog progressDialog;
	private NPLocalizedStringWrapper stringWrapper;

	private View topContainer;
	private View midContainer;
	
	/**
	 * Address to prefill; it is read only when onCreateDialog runs, so setEmailId must be called
	 * before the dialog is shown.
	 */
	private String emailId;
	private Handler handler = new Handler();
	/**
	 * Posts the top-container visibility runnables; onDestroy removes any pending ones and drops
	 * the reference.
	 */
	private Handler topLayoutHandler = new Handler();
	private Runnable hideImeRunnable = new Runnable() {
		@Override
		public void run() {
			emailIdInputEditText.hideSoftKeyBoard();
		}
	};
	private Runnable showImeRunnable = new Runnable() {
		@Override
		public void run() {
			emailIdInputEditText.showSoftKeyBoard();
		}
	};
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
	 * Session used for the registration check; setSession falls back to an empty session, so it is
	 * never null after onCreate.
	 */
	private NXToySession session;
	
	/**
	 * @param session 세션 정보
	 * @return {@link NPEmailLoginCheckDialog}
	 */
	public static NPEmailLoginCheckDialog newInstance(String session) {
		NPEmailLoginCheckDialog dialog = new NPEmailLoginCheckDialog();
		Bundle bundle = new Bundle();
		// Both values go into the arguments bundle, which the fragment keeps across recreation,
		// rather than into fields.
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_SESSION, session);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		
		stringWrapper = new NPLocalizedStringWrapper(activity);
		softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);
		progressDialog = new NPLoadingDialog(activity);
		
		Bundle arguments = getArguments();
		
		// Parsed here so the session is ready before the user can press continue.
		setSession(arguments.getString(KEY_SESSION));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.nplogin_email_check);

		WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
		// Adds the fullscreen and inset-decor window flags (0x10400).
		windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		dialog.getWindow().setAttributes(windowLayoutParams);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		topContainer = dialog.findViewById(R.id.topContainer);
		midContainer = dialog.findViewById(R.id.midContainer);

		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		messageAreaTextView = (TextView) dialog.findViewById(R.id.tvMessageArea);
		emailIdInputEditText = (NXEditText) dialog.findViewById(R.id.etEmailInput);
		continueButton = (NXCommmonButton) dialog.findViewById(R.id.btContinue);
		RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

		titleTextView.setText(stringWrapper.getString(R.string.np_email_login_title));
		messageAreaTextView.setVisibility(View.GONE);
		emailIdInputEditText.setTextColorHint(Color.GRAY);
		emailIdInputEditText.setListener(this);
		emailIdInputEditText.setEditorActionListener(this);
		// With IME_ACTION_DONE, the keyboard's Done key reaches onEditorAction;
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening its fullscreen extract editor.
		emailIdInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		emailIdInputEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailIdInputEditText.setHint(stringWrapper.getString(R.string.np_email_login_email_input_hint));

		emailIdInputEditText.setFocus();
		continueButton.setText(stringWrapper.getString(R.string.np_btn_continue));
		// Starts disabled; onTextChanged enables it once any text is typed, and a prefilled
		// address enables it right away below.
		continueButton.setEnabled(false);
		
		if (NXStringUtil.isNotNull(emailId)) {
			emailIdInputEditText.setText(emailId);
			continueButton.setEnabled(true);
		}
		

		dialog.addContentView(softKeyboardDecectorView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {
			@Override
			public void onShowSoftKeyboard() {
				// The top area is hidden 100 ms after the keyboard appears and shown again 100 ms
				// after it hides.
				topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100);
			}
		});

		softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {
			@Override
			public void onHiddenSoftKeyboard() {
				topLayoutHandler.postDelayed(topLayoutShowRunnable, 100);
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContinue();
			}
		});
		// Back and close share the cancel path in onBackPressed.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		// The listener hears 90201 with "user cancel", false and an empty address; NPEmail turns
		// that into an error result for its own caller.
		if (resultListener != null) {
			Bundle bundle = new Bundle();
			bundle.putString(NPEmail.KEY_TOY_RESULT, NXJsonUtil.toJsonString(new NXToyResult(90201, "user canceled", "")));
			resultListener.onComplete(90201, "user cancel", false, "");
		}
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Views are shown on resume and hidden again on pause, so nothing from this dialog is
		// visible while the fragment is paused.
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
		
		// Removes pending runnables from both handlers so none runs against views after the
		// fragment is destroyed, then drops the handler references.
		handler.removeCallbacks(hideImeRunnable);
		handler.removeCallbacks(showImeRunnable);
		handler = null;
		topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
		topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
		topLayoutHandler = null;
	}
	
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only Done is handled; other actions return false so default handling applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onContinue();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any text enables continue. Clearing the field also hides the format warning and resets
		// the input background, while typing more after a warning leaves both unchanged.
		if (s.length() > 0) {
			continueButton.setEnabled(true);
		} else {
			messageAreaTextView.setVisibility(View.GONE);
			continueButton.setEnabled(false);
			emailIdInputEditText.setBackgroundResource(R.drawable.form_nor);
		}
	}
	
	/**
	 * 이메일 로그인 체크 결과를 받을 리스너를 셋팅합니다.
	 * 
	 * @param resultListener {@link NXPEmailLoginCheckListener}
	 */
	public void setResultListener(NXPEmailLoginCheckListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * 이메일 로그인 체크 결과를 받을 리스너입니다.
	 */
	public interface NXPEmailLoginCheckListener {
		/**
		 * 이메일 로그인 체크 결과를 받기위한 콜백함수 입니다.
		 * 
		 * @param resultCode int
		 * @param errorText String
		 * @param result 결과
		 * @param emailId String
		 */
		void onComplete(int resultCode, String errorText, boolean result, String emailId);
	}
	
	/**
	 * 이메일을 저장합니다.
	 * 
	 * @param emailId String
	 */
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	
	private void onContinue() {
		String emailId = emailIdInputEditText.getText();
		// Addresses over 50 characters fail before the format check: a 51-character string gives
		// false without calling isValidEmail, while a 50-character one is judged by isValidEmail.
		boolean checkEmailFormat = emailId.length() > 50 ? false : NXStringUtil.isValidEmail(emailId); 
		
		if (checkEmailFormat) {
			// The loading dialog stays up until the server answers, whether with success or an
			// error.
			progressDialog.show();
			NXToyCheckEmailAccountRegisteredRequest request = (NXToyCheckEmailAccountRegisteredRequest) NXToyRequestFactory.createRequest(NXToyRequestType.CheckEmailAccountRegistered, session);
			request.setUserID(emailId);
			request.setListener(new NXToyRequestListener() {
				@Override
				public void onComplete(NXToyResult result) {
					progressDialog.dismiss();
					if (result.errorCode == 0) {
						NXToyCheckEmailAccountRegisteredResult checkResult = (NXToyCheckEmailAccountRegisteredResult) result;
						// Only an isRegistered value of 1 counts as registered; any other value
						// sends NPEmail to sign-up.
						boolean resultValue = checkResult.result.isRegistered == 1 ? true : false;
						resultListener.onComplete(checkResult.errorCode, checkResult.errorText, resultValue, emailId);
						// The dialog closes only after a successful check; on a server error it
						// stays open with a toast so the user can try again.
						dismiss();
					} else {
						showToastMessage(result.errorText);
					}
				}
			});
			request.execAsync();
		} else {
			// A badly formatted address never reaches the server; the warning and the fail
			// background stay until the field is emptied.
			messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_login_check_email_format_warning_msg));
			messageAreaTextView.setVisibility(View.VISIBLE);
			emailIdInputEditText.setBackgroundResource(R.drawable.form_fail);
		}
	}

	private void showToastMessage(final String text) {
		// Posted to the UI thread because it is called from the request callback.
		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				}
			});

	}

	/**
	 * Missing or blank session text yields an empty NXToySession instead of null.
	 */
	private void setSession(String extraData) {
		if (NXStringUtil.isNotNull(extraData)) {
			session = NXJsonUtil.fromObject(extraData, NXToySession.class);
		} else {
			session = new NXToySession();
		}
	}

}
