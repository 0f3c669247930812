/*
 * Shows a full-screen dialog that creates an email account for a fixed email address, using a
 * password the user enters. newInstance stores the email and a JSON session string in the fragment
 * arguments. onCreate parses the session, and onCreateDialog wires up the password field, the
 * keyboard detector and the buttons. The sign-up button or the keyboard's done action runs
 * onSignUp, which checks the password length, shows a loading dialog and sends an asynchronous
 * sign-up request built from the session. Each exit this class handles (success, the listed error
 * codes, close and back) reports through the NPEmailListener, so setResultListener must be called
 * before the user can act.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyEmailAccountSignUpRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import com.callalin.core.session.model.NXToySession;

/**
 * The class is its own text-change and editor-action listener for the password field, so typing
 * toggles the sign-up button and the done key submits.
 */
public class NPEmailSignUpDialog extends NPDialogFragment implements NXEditText.NPTextChangedListener, TextView.OnEditorActionListener {

	public static final String KEY_EMAIL_ID = "emailId";
	public static final String KEY_SESSION = "session";
	
	public static final String TAG = "NPEmailSignUpDialog";
	
	private View topContainer;
	private NPEmailListener resultListener;
	private TextView messageAreaTextView;
	private NXEditText passwordInputEditText;
	private NPLoadingDialog progressDialog;
	/**
	 * Sent with the sign-up request and returned to the listener as JSON on success; setSession
	 * fills it in onCreate, using a new instance when no session string was passed.
	 */
	private NXToySession session;
	private NPLocalizedStringWrapper stringWrapper;
	private NXSoftKeyboardDectectorView softKeyboardDecectorView;
	private NXCommmonButton signUpButton;
	/**
	 * Delays hiding or showing the top container after keyboard changes; onDestroy removes its
	 * pending callbacks and then sets it to null.
	 */
	private Handler topLayoutHandler = new Handler();
	
	/**
	 * The session travels as a JSON string in the arguments and is only parsed in onCreate.
	 */
	public static NPEmailSignUpDialog newInstance(String emailId, String session) {

		
		NPEmailSignUpDialog emailSignUpDialog = new NPEmailSignUpDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", R.style.ToyDialogTheme);
        bundle.putString(KEY_EMAIL_ID, emailId);
        bundle.putString(KEY_SESSION, session);
        emailSignUpDialog.setArguments(bundle);
        
        return emailSignUpDialog;
        
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		this.stringWrapper = new NPLocalizedStringWrapper(activity);
		this.softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);
		this.progressDialog = new NPLoadingDialog(activity);
		
		// Runs in onCreate so that onSignUp, which sends this.session, always works with a parsed
		// session.
		setSession(getArguments().getString(KEY_SESSION));
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.npemail_signup);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The bitwise AND keeps the fullscreen and inset-decor flags only if they were already
        // set, and clears every other window flag.
        lp.flags = lp.flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        String emailId = getArguments().getString(KEY_EMAIL_ID);

        this.topContainer = dialog.findViewById(R.id.topContainer);
        TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
        TextView emailIdTextView = (TextView)dialog.findViewById(R.id.tvEmail);
        this.passwordInputEditText = (NXEditText)dialog.findViewById(R.id.etPasswordInput);
        this.messageAreaTextView = (TextView)dialog.findViewById(R.id.tvMessageArea);
        this.signUpButton = (NXCommmonButton)dialog.findViewById(R.id.btSignUp);
        TextView termsPolicyTextView = (TextView)dialog.findViewById(R.id.tvTermsPolicy);
        ImageView emailInputBackButton = (ImageView)dialog.findViewById(R.id.emailBackBtn);
		RelativeLayout backButton = (RelativeLayout)dialog.findViewById(R.id.backBtn);
		RelativeLayout closeButton = (RelativeLayout)dialog.findViewById(R.id.closeBtn);

        titleTextView.setText(this.stringWrapper.getString(R.string.np_email_sign_up_title));
        emailIdTextView.setText(emailId);
        this.passwordInputEditText.setHint(this.stringWrapper.getString(R.string.np_email_login_create_password_input_hint));
        this.passwordInputEditText.setTextColorHint(Color.GRAY);
        this.passwordInputEditText.setListener(this);
        this.passwordInputEditText.setEditorActionListener(this);
        this.passwordInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
        this.passwordInputEditText.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        this.passwordInputEditText.setTransformationMethod();
        this.passwordInputEditText.setFocus();
        
    	this.signUpButton.setText(this.stringWrapper.getString(R.string.np_btn_signup));
    	termsPolicyTextView.setText(this.stringWrapper.getString(R.string.np_login_terms_and_policy));
    	// The message area starts hidden and only appears when onSignUp rejects a short password.
    	this.messageAreaTextView.setVisibility(View.GONE);
    	
		// The detector is laid over the whole content so it can report when the soft keyboard is
		// shown or hidden.
		dialog.addContentView(this.softKeyboardDecectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		this.softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {
			
			@Override
			public void onShowSoftKeyboard() {
				// Hides the top container 100 ms after the keyboard appears; the hidden-keyboard
				// listener restores it 100 ms after the keyboard goes away.
				topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100);
			}	
		});
		
		this.softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {
			
			@Override
			public void onHiddenSoftKeyboard() {
				topLayoutHandler.postDelayed(topLayoutShowRunnable, 100);
			}  
		});
        this.signUpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSignUp();
			}
		});
		
        termsPolicyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTerms();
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
				// Close reports a cancel result with requestTag 4, serialised as JSON under
				// toyresult, and then dismisses. Unlike back, it does this even while a request is
				// in progress.
				Bundle bundle = new Bundle();
    	    	final NXToyResult toyResult = new NXToyResult(90201, "user cancel", "user cancel");
    	    	toyResult.requestTag = 4;
    	    	bundle.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
    	    	resultListener.onComplete(toyResult.errorCode, toyResult.errorText, bundle);
				dismiss();
			}
		});
		return dialog;
		
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Back is ignored while the loading dialog is showing, so the dialog stays open until the
		// pending request calls back.
		if (!this.progressDialog.isShowing()) {
			
			/* 백버튼이 눌렸을때도 결과를 주도록 한다 */
			this.resultListener.onComplete(90204, "user cancel(onClickBackButton)", null);
			super.onBackPressed();
			
		} 
		
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The same runnable instances are removed so that no delayed callback touches topContainer
		// after destruction.
		this.topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
		this.topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
		this.topLayoutHandler = null;
		
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean handled = false;
		
        // Only the done action submits; any other action returns false and is left to the system.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	onSignUp();
            handled = true;
        }
        
        return handled;
        
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		// Any non-empty text enables sign-up. Clearing the field disables the button and hides an
		// earlier length warning.
		if(s.length() > 0) {
			this.signUpButton.setEnabled(true);
		} else {
			messageAreaTextView.setText("");
			this.messageAreaTextView.setVisibility(View.GONE);
			this.passwordInputEditText.setVisibility(View.VISIBLE);
			this.signUpButton.setEnabled(false);
		}

	}
	
	public void setResultListener(NPEmailListener resultListener) {
		this.resultListener = resultListener;
	}
	
	private void onSignUp() {

		String password = this.passwordInputEditText.getText();
		
		// Passwords of five or fewer characters are rejected locally. For example, "abcde" (length
		// 5) shows the warning and the failure background, while "abcdef" (length 6) is sent to
		// the server.
		if (password.length() <= 5) {
			this.messageAreaTextView.setText(this.stringWrapper.getString(R.string.np_email_login_password_length_warning_msg));
			this.messageAreaTextView.setVisibility(View.VISIBLE);
			this.passwordInputEditText.setBackgroundResource(R.drawable.form_fail);
		} else {
			String emailId = getArguments().getString(KEY_EMAIL_ID);
			
			this.messageAreaTextView.setText("");
			this.messageAreaTextView.setVisibility(View.GONE);
			this.passwordInputEditText.setBackgroundResource(R.drawable.form_nor);
			
			// Shown before the request is built; every branch of the callback dismisses it first.
			progressDialog.show();
	
			// The factory result is cast to the email sign-up type and built with the session
			// parsed in onCreate.
			NXToyEmailAccountSignUpRequest request = (NXToyEmailAccountSignUpRequest) NXToyRequestFactory.createRequest(NXToyRequestType.EmailAccountSignUp, this.session);
			request.set(emailId, password);
			request.setListener(new NXToyRequestListener() {
				
				@Override
				public void onComplete(NXToyResult toyResult) {
					
					progressDialog.dismiss();
					
					Bundle extras = new Bundle();
					
					int errorCode = toyResult.errorCode;
					String errorText = toyResult.errorText;
					
					// Code 0 returns both the session and the result as JSON and closes the
					// dialog. Codes 1301, 1202 and 1201 return only the result and close. Any
					// other code shows its text as a toast and leaves the dialog open so the
					// password can be tried again.
					if (errorCode == 0) {
						extras.putString("toysession", NXJsonUtil.toJsonString(session));
						extras.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
						resultListener.onComplete(errorCode, errorText, extras);
						dismiss();
					} else if(errorCode == 1301 || errorCode == 1202 || errorCode == 1201){
						extras.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
						resultListener.onComplete(toyResult.errorCode, toyResult.errorText, extras);
						dismiss();
					} else {
						showToastMessage(toyResult.errorText);
					}
				}
			});
			request.execAsync();
		}

	}

	/**
	 * Kept as fields so that onDestroy can remove exactly these instances from the handler.
	 */
	private Runnable topLayoutGoneRunnable = new Runnable() {
		
		@Override
		public void run() {
			topContainer.setVisibility(View.GONE);
		}
	};
	
	private Runnable topLayoutShowRunnable = new Runnable() {
		
		@Override
		public void run() {
			topContainer.setVisibility(View.VISIBLE);
		}
	};
	
	private void showTerms() {
		
		String termID = null;
		
		try {
			// The terms code is read from the app's manifest meta-data key
			// NPUILoginEmailSignupTermsCode. A missing package, missing meta-data or missing key
			// leaves termID null.
			Bundle metaData = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				termID = metaData.getString("NPUILoginEmailSignupTermsCode");
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		// With no configured code, the locale picks one: JA_JP uses 2 and every other locale uses
		// 3.
		if (NXStringUtil.isNull(termID)) {
			if (NXToyLocaleManager.getInstance().getLocale() == NXLocale.LOCALE.JA_JP) {
				termID = "2";	
			} else {
				termID = "3";
			}
		}
		
		// For example, code 3 gives the page server URL followed by /term/3, which opens in a
		// separate web dialog.
		String url = NXToyRequestType.getPageServerURL() + "/term/" + termID;
		
		NPEmailWebDialog webDialog = NPEmailWebDialog.newInstance(url);
		webDialog.show(getActivity().getFragmentManager(), NPEmailWebDialog.TAG);
		
	}
	
	private void showToastMessage(final String text) {
		
		// Posted to the UI thread so the toast can be shown from whichever thread delivers the
		// request result.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();			
			}
		});
		
	}
	

	private void setSession(String session) {
		
		// A non-null JSON string is parsed into the session; otherwise a newly constructed
		// NXToySession is used.
		if (NXStringUtil.isNotNull(session)) {
			this.session = NXJsonUtil.fromObject(session, NXToySession.class);
		} else {
			this.session = new NXToySession();
		}
	}
	
}
