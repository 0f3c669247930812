/*
 * Implements a sign-in plugin for one account service on top of NPAuthPlugin. Login shows an auth
 * dialog. When the dialog closes without error, the ticket it returned is exchanged for access and
 * refresh tokens, and then a user id request completes the session, each step chained through
 * asynchronous request listeners. The other calls work on the session that NPNXNetSessionManager
 * keeps per context, loading it first through init when none is held in memory; getUserInfo renews
 * an expired access token before it asks for the profile name. Product id, secret key and redirect
 * URI are kept in the plugin's preferences and rebuilt into an NPNXNetInfo each time they are
 * needed.
 */
package kr.co.callalin.android.sns.nxnet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Map;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetGetProfileNameRequest;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetGetTokenRequest;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetGetUserIdRequest;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetLogoutRequest;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetRefreshTokenRequest;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetRequest;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetRequestListener;
import kr.co.callalin.android.sns.nxnet.api.request.NPNXNetValidateTokenRequest;
import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetGetProfileNameResult;
import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetGetTokenResult;
import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetGetUserIdResult;
import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetRefreshTokenResult;
import kr.co.callalin.android.sns.nxnet.api.result.NPNXNetResult;
import kr.co.callalin.android.sns.nxnet.session.NPNXNetSession;
import kr.co.callalin.android.sns.nxnet.session.NPNXNetSessionManager;
import kr.co.callalin.android.sns.nxnet.ui.NPNXNetAuthDialog;
import kr.co.callalin.mdev.android.view.NXProgressDialog;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;

/**
 * Nexon.net 서비스
 */
public class NPNexonNet extends NPAuthPlugin{
	/**
	 * Preference keys under which setNXNetInfo stores the credentials and getNXNetInfo reads them
	 * back; the map given to setNXNetInfo must use the same strings as its keys.
	 */
	public final static String CODE_PREF_KEY_PRODUCT_ID = "nexonNetProductId";
	public final static String CODE_PREF_KEY_SECRET_KEY = "nexonNetSecretKey";
	public final static String CODE_PREF_KEY_REDIRECT_URI = "nexonNetRedirectUri";
	public final static String SERVICE_NAME = "nexonNet";
	/**
	 * Bundle key used to read the ticket out of the auth dialog's result bundle.
	 */
	public final static String CODE_TICKET = "ticket";
	/**
	 * Milliseconds per second, used to turn System.currentTimeMillis into seconds for the expiry
	 * check.
	 */
	public static final int DATE_SECOND = 1000;
	
	/**
	 * Service error codes; the access token and refresh token codes are also produced locally when
	 * the stored token is empty.
	 */
	public static final int CODE_NXNET_USER_CANCELED = 94022;
	public static final int CODE_NXNET_INVALID_ACCESS_TOKEN = 94011;
	public static final int CODE_NXNET_INVALID_REFRESH_TOKEN = 94020;
	public static final int CODE_NXNET_EXPIRE_ACCESS_TOKEN = 94017;
	
	/**
	 * Static, so every instance shares it; login sets it when the dialog closes without error, and
	 * getNXNetAccessToken reads it.
	 */
	private static String ticket;
	/**
	 * Kept in a field so the dismiss listener can read errorCode, errorDetail and bundle after the
	 * dialog has closed.
	 */
	private NPNXNetAuthDialog authDialog;	
	/**
	 * Created anew for each login; shown while the ticket is exchanged and dismissed once
	 * getUserId answers or the token step fails.
	 */
	private NXProgressDialog progressDialog;
	
	public NPNexonNet(Context context) {
		super(context);
		// Loads the stored session if the manager does not yet hold one.
		init(context);
	}
	
	/**
	 * 로그인
	 * @see NPAuthListener
	 */
	@Override
	public void login(final Activity activity, final NPAuthListener listener) {
		// Login runs in this order: clear the session, check the activity and credentials, show
		// the dialog, and on dismissal exchange the ticket and fetch the user id, which delivers
		// the final result.
		NXLog.debug("NXMP SDK : Nexon.net Login Start");

		progressDialog = new NXProgressDialog(activity);
		final NPNXNetInfo nxNetInfo = getNXNetInfo();
		// Any earlier session is removed before a new attempt starts, so the old tokens are gone
		// even if this attempt fails.
		NPNXNetSessionManager.getInstance(applicationContext).remove();
		
		if(activity == null){
			NXLog.debug("NXMP SDK : Nexon.net Activity is null");
			if(listener != null){
				listener.onResult(94001, "Activity is null", null);
			}
		}else if(!existInfo(nxNetInfo)){
			NXLog.debug("NXMP SDK : Nexon.net Product id, secret Key or redirect uri is null");
			if(listener != null){
				listener.onResult(94008, "Product id, secret key or redirect uri is null", null);
			}
		}else{
			authDialog = new NPNXNetAuthDialog(activity, nxNetInfo);
			authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					NXLog.debug("NXMP SDK : Nexon.net Login Dialog onDismiss");
					// An errorCode of 0 means the dialog ended with a ticket; any other value is
					// passed to the listener with the dialog's detail and bundle, and the service
					// is not contacted.
					if(authDialog.errorCode == 0){
						progressDialog.show();
						// A missing ticket becomes "", which getNXNetAccessToken then rejects with
						// 94008.
						ticket = authDialog.bundle.getString(CODE_TICKET, "");
						getNXNetAccessToken(activity, new NPNXNetRequestListener() {
							
							@Override
							public void onComplete(NPNXNetResult result) {
								NXLog.debug("NXMP SDK : Nexon.net Get AccessToken : " + result.toString());
								if(result.error_code == 0){
									// getUserId dismisses the progress dialog and reports the
									// final login result.
									getUserId(activity, listener);
								}else{
									progressDialog.dismiss();
									// A token failure clears the session and maps the service code
									// through getNXNetErrorCode before reporting it.
									NPNXNetSessionManager.getInstance(applicationContext).remove();
									if(listener != null){
										listener.onResult(NPNXNetRequest.getNXNetErrorCode(result.error_code), result.error_description, null);
									}
								}
							}
						});
					}else{
						if(listener != null){
							listener.onResult(authDialog.errorCode, authDialog.errorDetail, authDialog.bundle);
						}
					}
				}
			});
			authDialog.show();
		}
	}


	/**
	 * 로그아웃
	 * @see NPAuthListener
	 */
	@Override
	public void logout(final Context applicationContext, final NPAuthListener listener) {
		// The session is loaded first so the token read below sees stored data; with no access
		// token, logout succeeds at once without a request.
		init(applicationContext);
		final NPNXNetSessionManager sessionManager = NPNXNetSessionManager.getInstance(applicationContext);
		String accessToken = sessionManager.getSession().getAccessToken();
		
		if(NXStringUtil.isNull(accessToken)){
			sessionManager.remove();
			if(listener != null){
				listener.onResult(0, "", null);
			}
		}else{
			NPNXNetLogoutRequest request = new NPNXNetLogoutRequest(applicationContext, sessionManager.getSession());
			request.setListener(new NPNXNetRequestListener() {
				
				@Override
				public void onComplete(NPNXNetResult result) {
					NXLog.debug("NXMP SDK : Nexon.net Logout Result : " + result.toString());
					// The session is removed and success is reported whatever the server answered,
					// so after logout the local state is always disconnected.
					sessionManager.remove();
					
					if(listener != null){
						listener.onResult(0, "", null);
					}
				}
			});
			request.execAsync();
		}
	}
	
	/**
	 * 유저 정보 조회.
	 * @see NPAuthListener
	 */
	@Override
	public void getUserInfo(final Context applicationContext, final NPAuthListener listener) {
		// Loads the session before its expiry time and refresh token are read inside refreshToken.
		init(applicationContext);
		// The token is renewed only when it has expired. A failed refresh is reported without
		// clearing the session, while a failed profile request does clear it.
		refreshToken(applicationContext, new NPNXNetRequestListener() {
			
			@Override
			public void onComplete(NPNXNetResult result) {
				if(result.error_code == 0){
					getNXNetProfileName(applicationContext, new NPNXNetRequestListener() {
						
						@Override
						public void onComplete(NPNXNetResult result) {
							NXLog.debug("NXMP SDK : Nexon.net UserInfo : " + result.toString());
							if(result.error_code == 0){
								NPNXNetGetProfileNameResult getProfileNameResult = (NPNXNetGetProfileNameResult) result;
								Bundle bundle = new Bundle();
								// KEY_ID carries user_no here, as it does in getUserId, so both
								// calls report the same identifier under that key.
								bundle.putString("KEY_ID", getProfileNameResult.user_no);
								bundle.putString("KEY_PERSON_NAME", getProfileNameResult.profile_name);
								
								if(listener != null){
									listener.onResult(0, "", bundle);
								}
							}else{
								NPNXNetSessionManager.getInstance(applicationContext).remove();
								if(listener != null){
									listener.onResult(NPNXNetRequest.getNXNetErrorCode(result.error_code), result.error_description, null);
								}
							}
						}
					});
				}else if(listener != null){
					listener.onResult(NPNXNetRequest.getNXNetErrorCode(result.error_code), result.error_description, null);
				}
			}
		});
	}
	
	
	/**
	 * 유저 친구 목록 조회. 지원하지 않는 기능
	 * @see NPAuthFriendsListener
	 */
	@Override
	public void getFriends(Context context, boolean hasNextPage, NPAuthFriendsListener listener) {
		// Always answers 90200, with hasNextPage false and no friend data.
		if(listener != null){
			listener.onResult(90200, "Do not support", false, null);
		}
	}
	
	/**
	 * 유저의 AccessToken 값 반환
	 * @see NPAuthListener
	 */
	@Override
	public void getAccessToken(final Context context, final NPAuthListener listener) {
		// Reports the stored access token without checking its expiry; an empty token clears the
		// session and yields CODE_NXNET_INVALID_ACCESS_TOKEN.
		String accessToken = NPNXNetSessionManager.getInstance(context).getSession().getAccessToken();
		if(NXStringUtil.isNull(accessToken)){
			NXLog.debug("NXMP SDK : Nexon.net AccessToken is null");
			NPNXNetSessionManager.getInstance(context).remove();
			listener.onResult(CODE_NXNET_INVALID_ACCESS_TOKEN, "Accesstoeken is null", null);
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("KEY_SNS_NAME", "NXNet");
			bundle.putString("KEY_ACCESSTOKEN", accessToken);
			listener.onResult(0, "", bundle);
		}
	}


	/**
	 * 유저 auth 계정 연결 여부 확인
	 * @see NPAuthListener
	 */
	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		if(isConnected()){
			if(listener != null){
				listener.onResult(0, "", null);
			}
		}else{
			if(listener != null){
				listener.onResult(NPNXNetRequest.CODE_NXNET_NOT_CONNECT, "NXNet account is not connect.", null);
			}
		}
	}

	/**
	 * 연결 상태 반환
	 */
	@Override
	public boolean isConnected() {
		// Connected only means a non-empty access token is stored; the service is not asked
		// whether it is still valid.
		return NXStringUtil.isNotNull(NPNXNetSessionManager.getInstance(applicationContext).getSession().getAccessToken());
	}
	

	/**
	 * NexonNet서비스 ID 
	 */
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	/**
	 * auth 토큰 유효성 검증
	 */
	public void validateToken(final Context context, final NPAuthListener listener){
		// Unlike refreshToken, this asks the service to check the current token and never renews
		// or stores anything; failures report error_message rather than error_description.
		init(context);
		final NPNXNetSession nxNetSession = NPNXNetSessionManager.getInstance(context).getSession();
		
		if(NXStringUtil.isNull(nxNetSession.getAccessToken())){
			listener.onResult(CODE_NXNET_INVALID_ACCESS_TOKEN, "Accesstoken is null", null);
		}else{
			NPNXNetValidateTokenRequest request = new NPNXNetValidateTokenRequest(context, nxNetSession);
			request.setListener(new NPNXNetRequestListener() {
				
				@Override
				public void onComplete(NPNXNetResult result) {
					if(result.error_code == 0){
						if(listener != null){
							listener.onResult(0, "", null);
						}
					}else{
						if(listener != null){
							listener.onResult(NPNXNetRequest.getNXNetErrorCode(result.error_code), result.error_message, null);
						}
					}
				}
			});
			request.execAsync();
		}
	}
	
	
	/**
	 * Needs the static ticket from login and complete credentials; the ticket travels inside the
	 * NPNXNetInfo attached to the request.
	 */
	private void getNXNetAccessToken(Context context, final NPNXNetRequestListener listener) {
		final NPNXNetSessionManager sessionManager = NPNXNetSessionManager.getInstance(context);
		final NPNXNetSession nxNetSession = sessionManager.getSession();
		final NPNXNetInfo nxNetInfo = getNXNetInfo();
		
		if(NXStringUtil.isNull(ticket) || !existInfo(nxNetInfo)){
			NXLog.debug("NXMP SDK : Nexon.net Ticket or nxNetInfo is null");
			// The failure goes through the same listener as a server result, so the caller's error
			// branch handles both.
			listener.onComplete(new NPNXNetResult(94008, "Product id, sercret key or ticket is null", ""));
		}else{
			nxNetInfo.setTicket(ticket);
			
			NPNXNetGetTokenRequest getTokenRequest = new NPNXNetGetTokenRequest(context, nxNetSession);
			getTokenRequest.setNxNetInfo(nxNetInfo);
			getTokenRequest.setListener(new NPNXNetRequestListener() {
				
				@Override
				public void onComplete(NPNXNetResult result) {
					NXLog.debug("NXMP SDK : Neonx.net GetToken : " + result.toString());
					if(result.error_code == 0){
						// On success the tokens and expiry are written to the session and saved
						// through setSession before the listener runs, so the getUserId request
						// that login issues next works with the new token.
						NPNXNetGetTokenResult getTokenResult = (NPNXNetGetTokenResult) result;
						nxNetSession.setAccessToken(getTokenResult.token);
						nxNetSession.setRefreshToken(getTokenResult.refresh_token);
						nxNetSession.setTokenExpires(getTokenResult.expires_in);
						sessionManager.setSession(nxNetSession);
					}
					
					// The listener receives the result on both success and failure.
					if(listener != null){
						listener.onComplete(result);
					}
				}
			});
			getTokenRequest.execAsync();
		}
	}
	
	/**
	 * Runs the profile request with the current session and passes its result through unchanged,
	 * leaving error handling to getUserInfo.
	 */
	private void getNXNetProfileName(Context context, final NPNXNetRequestListener listener) {
		final NPNXNetSessionManager sessionManager = NPNXNetSessionManager.getInstance(context);
		final NPNXNetSession nxNetSession = sessionManager.getSession();
		
		NPNXNetGetProfileNameRequest request = new NPNXNetGetProfileNameRequest(context, nxNetSession);
		request.setListener(new NPNXNetRequestListener() {
			
			@Override
			public void onComplete(NPNXNetResult result) {
				NXLog.debug("NXMP SDK : Nexon.net GetProfilename : " + result.toString());
				if(listener != null){
					listener.onComplete(result);
				}
			}
		});
		request.execAsync();
	}
	
	/**
	 * Final step of login; it turns the user id response into the bundle that the login listener
	 * receives.
	 */
	private void getUserId(final Context context, final NPAuthListener listener){
		final NPNXNetSessionManager sessionManager = NPNXNetSessionManager.getInstance(context);
		final NPNXNetSession nxNetSession = sessionManager.getSession();

		NPNXNetGetUserIdRequest getUserIdRequest = new NPNXNetGetUserIdRequest(context, nxNetSession);
		getUserIdRequest.setListener(new NPNXNetRequestListener() {
			
			@Override
			public void onComplete(NPNXNetResult result) {
				// Dismissed before the result is checked, so the progress dialog closes on both
				// branches.
				progressDialog.dismiss();
				
				NXLog.debug("NXMP SDK : Nexon.Net Get User Id : " + result.toString());	
				if(result.error_code == 0){
					NPNXNetGetUserIdResult getUserIdResult = (NPNXNetGetUserIdResult) result;
					// The user id and number are written to the session object, and the bundle
					// then reads the user number and access token back from it.
					nxNetSession.setUserId(getUserIdResult.user_id);
					nxNetSession.setUserNo(getUserIdResult.user_no);
					
					if(listener != null){
						Bundle bundle = new Bundle();
						bundle.putString("KEY_ID", nxNetSession.getUserNo());
						bundle.putString("KEY_ACCESSTOKEN", nxNetSession.getAccessToken());
						// error_code is 0 on this branch, so the listener receives a success code
						// together with the bundle.
						listener.onResult(result.error_code, result.error_description, bundle);
					}
				}else{
					NPNXNetSessionManager.getInstance(context).remove();
					if(listener != null){
						listener.onResult(NPNXNetRequest.getNXNetErrorCode(result.error_code), result.error_description, null);
					}
				}
			}
		});
		getUserIdRequest.execAsync();
	}
	
	/**
	 * Handles three cases: a token that has not yet expired succeeds at once with no request, an
	 * expired token with a refresh token is renewed, and otherwise the result is
	 * CODE_NXNET_INVALID_REFRESH_TOKEN.
	 */
	private void refreshToken(Context context, final NPNXNetRequestListener listener) {
		final NPNXNetSessionManager sessionManager = NPNXNetSessionManager.getInstance(context );
		final NPNXNetSession nxNetSession = sessionManager.getSession();
		String refreshToken = nxNetSession.getRefreshToken();
		
		if(isNotTokenExpiration(nxNetSession.getTokenExpires())){
			NXLog.debug("NXMP SDK : Nexon.net Accesstoken is not expiration");
			if(listener != null){
				listener.onComplete(new NPNXNetResult(0, "", ""));				
			}
		}else if(NXStringUtil.isNotNull(refreshToken)){
			NPNXNetInfo nxNetInfo = getNXNetInfo();
			NPNXNetRefreshTokenRequest refreshTokenRequest = new NPNXNetRefreshTokenRequest(context, nxNetSession);
			refreshTokenRequest.setNxNetInfo(nxNetInfo);
			refreshTokenRequest.setListener(new NPNXNetRequestListener() {
				
				@Override
				public void onComplete(NPNXNetResult result) {
					NXLog.debug("NXMP SDK : Nexon.net Get Refreshtoken : " + result.toString());
					if(result.error_code == 0){
						// The renewed tokens are stored the same way getNXNetAccessToken stores
						// the first pair.
						NPNXNetRefreshTokenResult getRefreshTokenResult = (NPNXNetRefreshTokenResult) result;
						nxNetSession.setAccessToken(getRefreshTokenResult.token);
						nxNetSession.setRefreshToken(getRefreshTokenResult.refresh_token);
						nxNetSession.setTokenExpires(getRefreshTokenResult.expires_in);
						sessionManager.setSession(nxNetSession);
					}
					
					if(listener != null){
						listener.onComplete(result);
					}
				}
			});
			refreshTokenRequest.execAsync();
		}else{
			NXLog.debug("NXMP SDK : Nexon.net Refreshtoken is null or empty");
			listener.onComplete(new NPNXNetResult(CODE_NXNET_INVALID_REFRESH_TOKEN, "Refreshtoken is null", ""));
		}
	}
	
	/**
	 * Loads the persisted session only when the manager holds none, so repeated calls do not
	 * overwrite changes already in memory.
	 */
	private void init(Context context){
		NPNXNetSessionManager sessionManager = NPNXNetSessionManager.getInstance(context);
		if(sessionManager.getSession() == null){
			sessionManager.load();
		}
	}
	
	/**
	 * Compares whole seconds, for example 5,000,500 ms gives a now of 5,000; a stored value of
	 * 5,060 gives true, so no refresh happens, while 5,000 or less gives false.
	 */
	private boolean isNotTokenExpiration(long tokenExpires) {
		long nowDate = System.currentTimeMillis() / DATE_SECOND;
		return nowDate < tokenExpires;
	}

	/**
	 * Requires product id, secret key and redirect URI to pass NXStringUtil.isNotNull; the ticket
	 * is checked separately.
	 */
	public boolean existInfo(NPNXNetInfo nxNetInfo){
		return NXStringUtil.isNotNull(nxNetInfo.getProductId()) && NXStringUtil.isNotNull(nxNetInfo.getSecretKey()) && NXStringUtil.isNotNull(nxNetInfo.getRedirectUri());
	}
	
	/**
	 * Each value is written and committed on its own; the map must be keyed by the CODE_PREF_KEY
	 * names.
	 */
	public void setNXNetInfo(Map<String, String> useMembershipsInfo){
		getEditor().putString(CODE_PREF_KEY_PRODUCT_ID, useMembershipsInfo.get(CODE_PREF_KEY_PRODUCT_ID)).commit();
	    getEditor().putString(CODE_PREF_KEY_SECRET_KEY, useMembershipsInfo.get(CODE_PREF_KEY_SECRET_KEY)).commit();
	    getEditor().putString(CODE_PREF_KEY_REDIRECT_URI, useMembershipsInfo.get(CODE_PREF_KEY_REDIRECT_URI)).commit();
	}
	
	/**
	 * Builds a new object on each call, with absent preferences defaulting to ""; the ticket set
	 * on it in getNXNetAccessToken is therefore never kept here.
	 */
	public NPNXNetInfo getNXNetInfo(){
		NPNXNetInfo nxNetInfo = new NPNXNetInfo();
		nxNetInfo.setProductId(getPref().getString(CODE_PREF_KEY_PRODUCT_ID, ""));
		nxNetInfo.setSecretKey(getPref().getString(CODE_PREF_KEY_SECRET_KEY, ""));
		nxNetInfo.setRedirectUri(getPref().getString(CODE_PREF_KEY_REDIRECT_URI, ""));
		return nxNetInfo;
	}
}
