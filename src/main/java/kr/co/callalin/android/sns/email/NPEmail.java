/*
 * Runs email sign-in and sign-up behind the NPAuthPlugin interface by chaining dialogs.
 * checkEmailId or queryNpsn shows NPEmailLoginCheckDialog, and its result sends a registered
 * address to signIn and a new one to signUp. Both follow-up dialogs report a back click with
 * CODE_BACK_CLICK, which reopens the check dialog with the address filled in, so the user can move
 * back and forth until a final result reaches the caller's listener. A successful login-type
 * sign-in or sign-up stores the address in preferences under the "email" key; isConnect reads that
 * value and logout blanks it. The inherited extraData string is passed along as session JSON for
 * every dialog and request.
 */
package kr.co.callalin.android.sns.email;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginCheckDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailSignUpDialog;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.api.request.NXToyGetEmailUserInfoRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyEmailUserInfoResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import com.callalin.core.session.model.NXToySession;

/**
 * 이메일 플러그인을 통해 이메일 회원가입 및 이메일 로그인을 요청합니다.
 * 이 클래스는 {@link NPAuthPlugin}을 구현한 클래스로 써 NPAuthPlugin을 구현한 다른 SNS(Facebook, Twitter, VK 등)와 동일한 방식으로 사용할 수 있습니다.
 * @see NPAuthPlugin 
 * 
 */
public class NPEmail extends NPAuthPlugin {
	/**
	 * Preference key that holds the connected address; SERVICE_NAME starts with the same value and
	 * is what getServiceName returns.
	 */
	private static final String NPSNS_PREF_EMAIL = "email";
	public static String SERVICE_NAME = NPSNS_PREF_EMAIL;
	/**
	 * Result code the login and sign-up dialogs send when the user goes back; signIn and signUp
	 * treat it as a request to reopen the email check, not as a final result.
	 */
	public static final int CODE_BACK_CLICK = 90204;

	public static final String KEY_TOY_SESSION = "toysession";
	/**
	 * Bundle key for an NXToyResult serialized to JSON; it is added when a failure or a dialog
	 * result would otherwise reach the listener without a bundle.
	 */
	public static final String KEY_TOY_RESULT = "toyresult";

	/**
	 * 이메일 회원가입 및 이메일 로그인 타입을 넘기는 경우의 상수입니다.
	 * 이메일 회원가입 및 이메일 로그인을 요청합니다.
	 */
	public static final int CODE_USING_TYPE_LOGIN = 0;
	/**
	 * 이메일 회원가입 및 이메일 로그인을 사용해서 NPSN값을 받고 싶은 경우에 넘기는 상수입니다.
	 */
	public static final int CODE_USING_TYPE_GET_NPSN = 1;

	/**
	 * @param applicationContext app context
	 */
	public NPEmail(Context applicationContext) {
		super(applicationContext);
	}

	@Override
	public boolean isConnected() {
		// Always false here; connection state is reported through the callback form isConnect,
		// which checks the stored address.
		return false;
	}

	@Override
	public void login(final Activity activity, final NPAuthListener listener) {
		// An empty address means the check dialog opens with nothing prefilled.
		checkEmailId(activity, "", extraData, listener);
	}

	@Override
	public void logout(Context applicationContext, NPAuthListener listener) {
		Editor editor = getEditor();
		// Blanking the stored address makes isConnect answer 90200 afterwards; the listener is
		// optional here.
		editor.putString(NPSNS_PREF_EMAIL, "").commit();
		if (listener != null) {
			listener.onResult(0, null, null);
		}
	}
	
	@Override
	public void getUserInfo(Context applicationContext, final NPAuthListener listener) {
		NXToySession session;
		
		// When extraData is set it is parsed as session JSON; otherwise the request goes out with
		// an empty session.
		if (NXStringUtil.isNotNull(extraData)) {
			session = NXJsonUtil.fromObject(extraData, NXToySession.class);
		} else {
			session = new NXToySession();
		}
		
		NXToyGetEmailUserInfoRequest getEmailUserInfoRequest = (NXToyGetEmailUserInfoRequest) NXToyRequestFactory.createRequest(NXToyRequestType.GetEmailUserInfo, session);
		assert getEmailUserInfoRequest != null;
		getEmailUserInfoRequest.setListener(new NXToyRequestListener() {
			
			@Override
			public void onComplete(NXToyResult result) {
				Bundle bundle = new Bundle();
				// The listener always gets a non-null bundle: on success it carries KEY_ID and
				// KEY_EMAIL, and on error it is empty, so only the code and text describe the
				// failure.
				if (result.errorCode == 0) {
					NXToyEmailUserInfoResult userInfo = (NXToyEmailUserInfoResult) result;
					bundle.putString("KEY_ID", userInfo.extend.id);
					bundle.putString("KEY_EMAIL", userInfo.email);
				}
				listener.onResult(result.errorCode, result.errorText, bundle);
			}
		});
		getEmailUserInfoRequest.execAsync();
	}
	
	@Override
	public void getFriends(Context applicationContext, boolean nextPage,
			NPAuthFriendsListener listener) {
		// Answers at once with 90200 and no friend data; no request is made.
		listener.onResult(90200, null, false, null);
	}

	@Override
	public void getAccessToken(Context applicationContext, NPAuthListener listener) {
		Bundle bundle = new Bundle();
		// Both tokens are reported as empty strings with result code 0.
		bundle.putString("KEY_ACCESSTOKEN", "");
		bundle.putString("KEY_SECRETTOKEN", "");
		listener.onResult(0, null, bundle);
	}

	@Override
	public void isConnect(Context applicationContext, NPAuthListener listener) {
		// Connected means a non-empty address was stored by a successful login-type sign-in or
		// sign-up and has not been cleared by logout.
		if (NXStringUtil.isNull(getPref().getString(NPSNS_PREF_EMAIL, ""))) {
			listener.onResult(90200, null, null);
		} else {
			listener.onResult(0, null, null);
		}
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	/**
	 * 이메일 회원가입 및 이메일 로그인을 요청합니다.
	 * 결과로 NPSN 값을 받습니다.
	 * 
	 * @param activity {@link Activity}
	 * @param listener {@link NPAuthListener}
	 */
	public void queryNpsn(final Activity activity, final NPAuthListener listener) {
		// Same flow as checkEmailId, but typed CODE_USING_TYPE_GET_NPSN and with no prefilled
		// address: an unregistered email ends in code 1203 instead of a sign-up dialog, and a
		// successful sign-in does not store the address.
		NPEmailLoginCheckDialog dialog = NPEmailLoginCheckDialog.newInstance(extraData);
		dialog.setResultListener(new NPEmailLoginCheckDialog.NXPEmailLoginCheckListener() {
			@Override
			public void onComplete(final int resultCode, final String errorText, final boolean result, final String emailId) {
				Bundle bundle = new Bundle();
				if (resultCode == 0) {
					// Switches to the UI thread before showing the next dialog, whatever thread
					// delivered the check result.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result) {
								signIn(activity, CODE_USING_TYPE_GET_NPSN, emailId, extraData, listener);
							} else {
								signUp(activity, CODE_USING_TYPE_GET_NPSN, emailId, extraData, listener);
							}
						}
					});
				} else {
					// Any non-zero code is passed straight through, with the text also wrapped as
					// NXToyResult JSON under KEY_TOY_RESULT.
					NXToyResult errorResult = new NXToyResult(resultCode, errorText, errorText, 4);
					bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(errorResult));
					listener.onResult(resultCode, errorText, bundle);
				}
			}
		});
		dialog.show(activity.getFragmentManager(), NPEmailLoginCheckDialog.TAG);
	}

	/**
	 * emailId is the address to prefill; back clicks from signIn or signUp pass the one already
	 * entered, so the user need not type it again.
	 */
	private void checkEmailId(final Activity activity, final String emailId, final String session, final NPAuthListener listener) {
		NPEmailLoginCheckDialog dialog = NPEmailLoginCheckDialog.newInstance(session);
		dialog.setResultListener(new NPEmailLoginCheckDialog.NXPEmailLoginCheckListener() {
			@Override
			public void onComplete(final int resultCode, final String errorText, final boolean result, final String emailId) {
				Bundle bundle = new Bundle();
				if (resultCode == 0) {
					// show login dialog
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// result is true when the server reports the address as registered, so
							// a known address goes to login and a new one goes to sign-up.
							if (result) {
								signIn(activity, CODE_USING_TYPE_LOGIN, emailId, session, listener);
							} else {
								signUp(activity, CODE_USING_TYPE_LOGIN, emailId, session, listener);
							}
						}
					});
				} else {
					// Example: pressing back in the check dialog yields 90201 and "user cancel",
					// so the listener gets those values plus a bundle whose KEY_TOY_RESULT JSON
					// holds the same code.
					NXToyResult errorResult = new NXToyResult(resultCode, errorText, errorText, 4);
					bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(errorResult));
					listener.onResult(resultCode, errorText, bundle);
				}
			}
		});

		if (NXStringUtil.isNotNull(emailId)) {
			dialog.setEmailId(emailId);
		}

		dialog.show(activity.getFragmentManager(), NPEmailLoginCheckDialog.TAG);
	}

	private void signUp(final Activity activity, final int type, final String emailId, final String session, final NPAuthListener listener) {
		// For an NPSN query an unregistered address is a final failure: the listener gets 1203
		// with a null bundle, and no sign-up dialog is shown.
		if (type == CODE_USING_TYPE_GET_NPSN) {
			// error
			NXToyResult result = new NXToyResult(1203, "npsn not found", "npsn not found");
			result.requestTag = NXToyRequestType.GetNPSN.getCode();
			if (listener != null) {
				listener.onResult(1203, "npsn not found", null);
			}
		} else {
			NPEmailSignUpDialog dialog = NPEmailSignUpDialog.newInstance(emailId, session);
			dialog.setResultListener(new NPEmailListener() {
				
				@Override
				public void onComplete(int resultCode, String errorText, Bundle bundle) {
					// Going back returns to the email check with this address prefilled; the
					// listener is not called yet, so the caller keeps waiting for a final result.
					if (resultCode == CODE_BACK_CLICK) {
						checkEmailId(activity, emailId, session, listener);
					} else {
						// A signed-up address is the connected one that isConnect reports.
						if (resultCode == 0) {
							getEditor().putString(NPSNS_PREF_EMAIL, emailId).commit();
						}
						// Wraps the code and text as NXToyResult JSON when the dialog supplied no
						// bundle, so the listener always receives one.
						if (bundle == null) {
							NXToyResult result = new NXToyResult(resultCode, errorText, errorText, 4);
							bundle = new Bundle();
							bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(result));
						}
						if (listener != null) {
							listener.onResult(resultCode, errorText, bundle);
						}
					}
				}
				
			});
			dialog.show(activity.getFragmentManager(), "NPEmailLoginDialog");
		}
	}

	private void signIn(final Activity activity, final int type, final String emailId, final String session, final NPAuthListener listener) {
		// type is passed to the dialog and also decides below whether a success is stored.
		NPEmailLoginDialog dialog = NPEmailLoginDialog.newInstance(type, emailId, session);
		dialog.setResultListener(new NPEmailListener() {
			
			@Override
			public void onComplete(int resultCode, String errorText, Bundle bundle) {
				if (resultCode == CODE_BACK_CLICK) {
					checkEmailId(activity, emailId, session, listener);
				} else {
					// A logged-in address is the connected one that isConnect reports.
					if (resultCode == 0 && type == CODE_USING_TYPE_LOGIN) {
						getEditor().putString(NPSNS_PREF_EMAIL, emailId).commit();
					}
					if (bundle == null) {
						NXToyResult result = new NXToyResult(resultCode, errorText, errorText, 4);
						bundle = new Bundle();
						bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(result));
					}
					if (listener != null) {
						listener.onResult(resultCode, errorText, bundle);
					}
				}
			}
		});
		dialog.show(activity.getFragmentManager(), "NPEmailLoginDialog");
	}
}
