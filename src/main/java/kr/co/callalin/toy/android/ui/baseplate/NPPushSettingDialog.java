/*
 * Shows a full-screen settings dialog where the user turns push-notification consent on or off
 * and, for global accounts in Korea, consent to phone-number collection. onCreateDialog builds the
 * view, shows a loading dialog, wires the click handlers and starts
 * setPhoneNumberCollectionStatus. That chain fetches the terms, may ask for READ_PHONE_STATE,
 * queries the current phone-number policy state and ends in dismissLoadingDialog, which reveals
 * the push row and, when allowed, the SMS row. Toggle clicks call NPAccount methods whose
 * listeners redraw the check image, may store a 24-hour lock time, show a result alert and pass
 * the result to resultListener once it is confirmed.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.List;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import com.callalin.core.util.NXDateUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.api.result.model.NXToyPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The view fields and the account, locale and preference singletons are filled in onCreateDialog,
 * so every handler and callback below depends on that method having run first.
 */
public class NPPushSettingDialog extends NPDialogFragment {

	public static final String TAG = "NPPushSettingDialog";

	/**
	 * Check images for the on and off toggle states; changeImageView uses them, and the initial
	 * push image set in onCreateDialog is the same check_t drawable.
	 */
	public static final int RES_IMAGE_CHECK_ON = R.drawable.check_t; 
	public static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;

	/**
	 * 2505 has three roles: it names the phone-number term in the terms list, it is the policy id
	 * sent to validatePolicy, and it is a result code. After a get query, 2501 marks the SMS
	 * consent as given and 2505 marks it as not given.
	 */
	public static final int CODE_POLICY_NONE_TARGET_USER = 2501;
	public static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;
	/**
	 * Values for the "method" parameter of validatePolicy: put gives consent, delete withdraws it,
	 * and get only reads the current state.
	 */
	public static final String CODE_VALIDATE_POLICY_DATA_METHOD_PUT = "put";
	public static final String CODE_VALIDATE_POLICY_DATA_METHOD_DELETE = "delete";
	public static final String CODE_VALIDATE_POLICY_DATA_METHOD_GET = "get";
	/**
	 * Hours added to the server's push timestamp before the date is shown to users in Korea.
	 */
	public static final int UTC_KOREA = 9;
	public static final String KEY_TITLE = "title";
	public static final String KEY_PUSH_TITLE = "pushTitle";
	public static final String KEY_SMS_TITLE = "smsTitle";
	/**
	 * Type A is 14 digits, so Long.valueOf turns it into a number whose order matches time order;
	 * the SMS lock comparison depends on this. Type B is only for the date shown in the push
	 * result text.
	 */
	public static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
	public static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";
	/**
	 * Length, in hours, of the lock placed on the SMS toggle after a successful change.
	 */
	public static final int DATE_HOUR_OF_DAY = 24;

	private NPAccount account;
	private NXToyLocaleManager localeManager;
	private NXToyCommonPreferenceController commonPrefCtl;
	private ImageView setPushImageView;
	private ImageView setSmsImageView;
	private LinearLayout pushLinearLayout;
	private LinearLayout smsLinearLayout;
	private NPLoadingDialog progressDialog;
	/**
	 * Locally known SMS consent state; it starts false, is set by setSMSCheckBoxStatus and flipped
	 * by setCollectionPhoneNumberListener, and decides whether an SMS click withdraws or asks for
	 * consent.
	 */
	private boolean isCheckedSmsPolicy;

	/**
	 * Optional receiver of successful push or SMS results; it is called only after the user
	 * confirms the result alert, and a null value means nothing is forwarded.
	 */
	private NPListener resultListener;

	/**
	 * The theme and the three titles travel in the arguments Bundle; a missing or empty title is
	 * replaced in onCreateDialog by a blank main title or the localized default row titles.
	 */
	public static NPPushSettingDialog newInstance(String title, String pushTitle, String smsTitle) {
		NPPushSettingDialog npPushDialog = new NPPushSettingDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_PUSH_TITLE, pushTitle);
		args.putString(KEY_SMS_TITLE, smsTitle);
		npPushDialog.setArguments(args);
		return npPushDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateDialog shows it; it is dismissed only through
		// dismissLoadingDialog.
		progressDialog = new NPLoadingDialog(getActivity());
	}

	/**
	 * <pre>
	 * Dialog layout 설정
	 * push 동의 setting 및 sms 수신 동의 여부 설정하기 위한 UI setting
	 * </pre>
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		account = NPAccount.getInstance(getActivity());
		localeManager = NXToyLocaleManager.getInstance();
		commonPrefCtl = NXToyCommonPreferenceController.getInstance();
		// no inflater is used
		dialog.setContentView(R.layout.push_sms_setting);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// The loading dialog stays up until the collection-status chain reaches
		// dismissLoadingDialog, which is also the only place the rows are made visible.
		progressDialog.show();

		setPushImageView = (ImageView) dialog.findViewById(R.id.push_set_on_off);
		setSmsImageView = (ImageView) dialog.findViewById(R.id.phone_set_on_off);
		pushLinearLayout = (LinearLayout) dialog.findViewById(R.id.pushset_layout);
		smsLinearLayout = (LinearLayout) dialog.findViewById(R.id.phoneset_layout);

		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		TextView pushTitleTextView = (TextView) dialog.findViewById(R.id.push_set_text);
		TextView smsTitleTextView = (TextView) dialog.findViewById(R.id.phone_set_text);

		RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

		String title = getArguments().getString(KEY_TITLE, "");
		String pushTitle = getArguments().getString(KEY_PUSH_TITLE, "");
		String smsTitle = getArguments().getString(KEY_SMS_TITLE, "");

		// back button은 숨김
		backButton.setVisibility(View.GONE);

		if (NXStringUtil.isNotNull(title)) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText("");
		}

		if (NXStringUtil.isNotNull(pushTitle)) {
			pushTitleTextView.setText(pushTitle);
		} else {
			pushTitleTextView.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
		}

		if (NXStringUtil.isNotNull(smsTitle)) {
			smsTitleTextView.setText(smsTitle);
		} else {
			smsTitleTextView.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
		}

		// Only a stored value of 1 counts as agreed here; any other value leaves the image from
		// the layout.
		if (commonPrefCtl.getPushAgree() == 1) {
			setPushImageView.setImageResource(R.drawable.check_t);
		}

		setPushImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle stays disabled until adPushAgreementListener enables it again, so a
				// second tap cannot send an overlapping request.
				setPushImageView.setEnabled(false);
				final int agreePushType = commonPrefCtl.getPushAgree();
				NXLog.debug("agree status(push) : " + agreePushType);
				// The request is chosen from the stored preference, not from the image: 0 asks to
				// turn push on, and any other value asks to turn it off.
				if (agreePushType == 0) {
					account.setPushAgreement(1, adPushAgreementListener);
				} else {
					account.setPushAgreement(0, adPushAgreementListener);
				}
			}
		});

		setSmsImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored lock time and the current time are compared as yyyyMMddHHmmss
				// numbers; for example, lock 20240102120000 against now 20240101180000 is still
				// locked, so only an alert is shown and no request is sent.
				final String nowDate = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_A);
				final Long saveTime = commonPrefCtl.getPhoneNumberSaveTime();
				final Long currentDate = Long.valueOf(nowDate);

				if (saveTime > currentDate) {
					if (isCheckedSmsPolicy) {
						showAlertDialog(localeManager.getString(R.string.npres_phone_collect_on_working), null);
					} else {
						showAlertDialog(localeManager.getString(R.string.npres_phone_collect_off_working), null);
					}

				} else {
					// Outside the lock, withdrawing consent sends delete at once, while giving
					// consent first needs the user to accept the consignment prompt, which then
					// leads to a put request.
					if (isCheckedSmsPolicy) {
						setCheckedSmsPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_DELETE);
					} else {
						showConsignmentOfPersonalInfo(getActivity());
					}
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Starts the asynchronous lookup and returns at once; the dialog is shown with the loading
		// dialog on top until a callback dismisses it.
		setPhoneNumberCollectionStatus();
		return dialog;
	}

	/**
	 * 서비스 약관 조회 api를 이용하여 국가별 개인 정보 수집 동의 여부 팝업을 설정한다.
	 * <pre>
	 * GLOBAL 계정이면서 Korea 국가인 경우에만 약관을 조회하고,
	 * code값이 2505 (번호 수집) 인 약관이 있으면 통신사 권한 설정 및 자동 수집 여부를 판단하게 된다.
	 * </pre>
	 */
	private void setPhoneNumberCollectionStatus() {
		// Any other account or country shows only the push row.
		if (account.isGlobal() && localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
			account.getPolicy("terms", new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					boolean isCollectionPhoneNumber = false;

					NXToyPolicyResult toyPolicyResult = (NXToyPolicyResult) result;
					List<NXToyPolicy> policyList = toyPolicyResult.result.policy;

					// A null or empty policy list, or one without code 2505, leaves the SMS row
					// hidden.
					if (policyList != null && policyList.size() != 0) {
						for (NXToyPolicy item : policyList) {
							if (item.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
								isCollectionPhoneNumber = true;
								break;
							}
						}
					}

					if (isCollectionPhoneNumber) {
						setSMSOption();
					} else {
						dismissLoadingDialog(false);
					}
				}
			});
		} else {

			dismissLoadingDialog(false);
		}
	}

	private void setSMSOption() {
		// Asks for READ_PHONE_STATE with an SMS-specific guide message. A grant with a non-empty
		// phone number goes on to setSMSCheckBoxStatus; no number, or a denial once its alert is
		// clicked, ends with only the push row.
		final Activity activity = getActivity();
		String[] permissions = new String[1];
		permissions[0] = Manifest.permission.READ_PHONE_STATE;

		// Same request code as in setConsignmentOfPersonalInfoStatus.
		final int permissionRequestCode = 100001;

		final NXRuntimePermissionManager runtimePermissionManager = NXRuntimePermissionManager.getInstance();

		// Puts the localized phone permission group name into the SMS guide text.
		final String guideMessageBeforePermission = String.format(
			localeManager.getString(R.string.npres_runtime_sms_permission_message_before),
			localeManager.getString(R.string.npres_runtime_permission_group_phone));

		runtimePermissionManager.requestPermissions(activity, permissions, permissionRequestCode, guideMessageBeforePermission, new NXRuntimePermissionListener() {

			@Override
			public void onResult(int requestCode, String[] permissions, int[] grantResults) {
				// Only one permission is asked for, so only the first result is checked.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);
					if (phoneNumber != null && !phoneNumber.equals("")) {
						setSMSCheckBoxStatus();
					} else {
						dismissLoadingDialog(false);
					}
				} else {
					final String guideMessageAfterPermission = localeManager.getString(R.string.npres_runtime_permission_message_after);
					// On denial the loading dialog is dismissed only after the user clicks the
					// permission alert.
					runtimePermissionManager.showPermissionAlert(activity, guideMessageAfterPermission, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissLoadingDialog(false);
						}
					});
				}
			}
		});
	}

	/**
	 * 개인 정보 수집 동의 여부를 확인하는 method.
	 * 전화번호 수집 약관의 get 요청 후 반환되는 값에 따라 판단한다.
	 */
	private void setSMSCheckBoxStatus() {
		// Sends a get request for the phone-number policy with the device number; the returned
		// code sets isCheckedSmsPolicy before both rows are revealed.
		final Activity activity = getActivity();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", NXTelephonyUtil.getPhoneNumber(activity));
		params.put("method", CODE_VALIDATE_POLICY_DATA_METHOD_GET);

		account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, params, new NPListener() {

			@Override
			public void onResult(NXToyResult nxToyResult) {
				NXLog.debug("get collection phone number Policy result : " + nxToyResult.toString());
				NXToyValidatePolicyResult npValidatePolicyResult = (NXToyValidatePolicyResult) nxToyResult;
				// On error only the push row is shown, with a toast.
				if (npValidatePolicyResult.errorCode == 0) {
					// A code other than 2501 or 2505 keeps the current value, which is false on
					// first load, and the SMS row is still shown.
					switch (npValidatePolicyResult.result.code) {
						case CODE_POLICY_NONE_TARGET_USER:
							isCheckedSmsPolicy = true;
							break;
						case CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER:
							isCheckedSmsPolicy = false;
							break;
						default:
							break;
					}

					changeImageView(setSmsImageView.getId(), isCheckedSmsPolicy);
					dismissLoadingDialog(true);
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, localeManager.getString(R.string.npres_push_sms_error), Toast.LENGTH_SHORT).show();
						}
					});
					dismissLoadingDialog(false);
				}
			}
		});

	}

	/**
	 * The listener is read when a result alert is confirmed, so setting it any time before that
	 * confirmation is enough.
	 */
	public void setResultListener(NPListener listener) {
		this.resultListener = listener;
	}

	/**
	 * Only the agree button goes on; disagree and cancel close the prompt and change nothing.
	 */
	private void showConsignmentOfPersonalInfo(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder consignmentDialogBuilder = new AlertDialog.Builder(activity);
				consignmentDialogBuilder.setMessage(localeManager.getString(R.string.npres_phone_consignment_on_off_msg))
						.setCancelable(true)
						.setPositiveButton(
								localeManager.getString(R.string.npres_phone_consignment_agree_btn),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setConsignmentOfPersonalInfoStatus();
									}
								})
						.setNegativeButton(
								localeManager.getString(R.string.npres_phone_consignment_disagree_btn),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
				AlertDialog consignmentDialog = consignmentDialogBuilder.create();
				consignmentDialog.show();
			}
		});
	}

	/**
	 * Same permission flow as setSMSOption but with the general guide message and no loading
	 * dialog involved. A grant with a non-empty phone number sends put; a missing number or a
	 * denial sends nothing.
	 */
	private void setConsignmentOfPersonalInfoStatus() {
		final Activity activity = getActivity();

		String[] permissions = new String[1];
		permissions[0] = Manifest.permission.READ_PHONE_STATE;

		final int permissionRequestCode = 100001;

		final NXRuntimePermissionManager runtimePermissionManager = NXRuntimePermissionManager.getInstance();

		final String guideMessageBeforePermission = String.format(
				localeManager.getString(R.string.npres_runtime_permission_message_before),
				localeManager.getString(R.string.npres_runtime_permission_group_phone));

		runtimePermissionManager.requestPermissions(activity, permissions, permissionRequestCode, guideMessageBeforePermission, new NXRuntimePermissionListener() {

			@Override
			public void onResult(int requestCode, String[] permissions, int[] grantResults) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);
					if (NXStringUtil.isNotNull(phoneNumber)) {
						setCheckedSmsPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
					}
				} else {
					final String guideMessageAfterPermission = localeManager.getString(R.string.npres_runtime_permission_message_after);
					runtimePermissionManager.showPermissionAlert(activity, guideMessageAfterPermission, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
				}
			}
		});

	}

	/**
	 * Used for both put and delete. The result listener flips isCheckedSmsPolicy instead of
	 * reading method, so delete must be sent only when it is true and put only when it is false,
	 * as the two callers do.
	 */
	private void setCheckedSmsPolicy(String method) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", NXTelephonyUtil.getPhoneNumber(getActivity()));
		params.put("method", method);
		account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, params, setCollectionPhoneNumberListener);
	}

	/**
	 * <pre>
	 * push 메시지 수신 동의 여부 변경 api의 결과를 콜백하는 Listener
	 * 결과메시지를 포함한 팝업을 보여줌
	 * </pre>
	 */
	private NPListener adPushAgreementListener = new NPListener() {
		// The request tag tells an on result from an off result and picks the cast used to read
		// createdAt. A success with neither tag shows an alert with no message and leaves the
		// image alone.
		@Override
		public void onResult(final NXToyResult nxToyResult) {
			NXLog.debug("agree push result : " + nxToyResult.toString());
			final Activity activity = getActivity();
			final int resultCode = nxToyResult.errorCode;
			if (resultCode == 0) {
				String title = "";
				String resultMsg = "";
				String date = "";

				if (nxToyResult.requestTag == NXToyRequestType.OnPush.getCode()) {
					title = localeManager.getString(R.string.npres_push_receive_on);
					resultMsg = title;
					date = ((NXToyOnPushResult) nxToyResult).result.createdAt;
					changeImageView(setPushImageView.getId(), true);
				} else if (nxToyResult.requestTag == NXToyRequestType.OffPush.getCode()) {
					title = localeManager.getString(R.string.npres_push_receive_off);
					resultMsg = title;
					date = ((NXToyOffPushResult) nxToyResult).result.createdAt;
					changeImageView(setPushImageView.getId(), false);
				}

				// resultListener runs only when the confirm button is clicked; cancelling the
				// alert skips it.
				showAlertDialog(getAdPushAgreementResultText(resultCode, resultMsg, date), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(resultListener!=null)
							resultListener.onResult(nxToyResult);
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, nxToyResult.errorText, Toast.LENGTH_SHORT).show();
					}
				});
			}
			// Runs after both success and error, so the push toggle is enabled again after every
			// response.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setPushImageView.setEnabled(true);
				}
			});
		}
	};

	/**
	 * <pre>
	 * Sms 수집 동의 여부를 변경 API 의 결과를 콜백하는 Listener
	 * 옵션 결과에 따라 팝업을 보여줌
	 * </pre>
	 */
	private NPListener setCollectionPhoneNumberListener = new NPListener() {

		// On success, flips the local SMS state, redraws the toggle, stores a lock time 24 hours
		// ahead and shows the matching success message; on error, it only shows a toast with the
		// server's error text.
		@Override
		public void onResult(final NXToyResult nxToyResult) {
			NXLog.debug("validate policy result : " + nxToyResult.toString());
			if (nxToyResult.errorCode == 0) {
				final String resultText;
				String before = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_A);
				// The lock time is 24 hours past now, in the same yyyyMMddHHmmss form. For
				// example, 20240101120000 becomes 20240102120000, and the check in the SMS click
				// listener then blocks any change until that moment.
				long time = Long.valueOf(NXDateUtil.changeHour(before, DATE_FORMAT_TYPE_A, DATE_HOUR_OF_DAY));

				if (isCheckedSmsPolicy) {
					isCheckedSmsPolicy = false;
					resultText = localeManager.getString(R.string.npres_phone_collect_off_success);
				} else {
					isCheckedSmsPolicy = true;
					resultText = localeManager.getString(R.string.npres_phone_collect_on_success);
				}
				changeImageView(setSmsImageView.getId(), isCheckedSmsPolicy);

				// The lock is stored only on success, so a failed request leaves any earlier lock
				// as it was.
				commonPrefCtl.setPhoneNumberSaveTime(time);
				showAlertDialog(resultText, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(resultListener!=null)
							resultListener.onResult(nxToyResult);
					}
				});
			} else {
				final Activity activity = getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), nxToyResult.errorText, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};

	/**
	 * For Korea the UTC createdAt is moved forward 9 hours and cut to a date; for example,
	 * 20240101200000 becomes 20240102050000, giving "[title] 2024-01-02" followed by the message
	 * on a new line. Other countries get the title and message only, and a non-zero code gives the
	 * generic error string.
	 */
	private String getAdPushAgreementResultText(final int resultCode, String resultMsg,
			final String dateString) {
		String resultText;
		if (resultCode == 0) {
			String serviceTitle = commonPrefCtl.getServiceTitle();
			if (localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
				final String day = NXDateUtil.formattedDate(
						NXDateUtil.changeHour(dateString, DATE_FORMAT_TYPE_A, UTC_KOREA),
						DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B);
				resultText = String.format("[%s] %s\n%s", serviceTitle, day, resultMsg);
			} else {
				resultText = String.format("[%s]\n%s", serviceTitle, resultMsg);
			}
		} else {
			resultText = localeManager.getString(R.string.npres_push_sms_error);
		}
		return resultText;
	}

	/**
	 * The push row is made visible in every case; the SMS row is made visible only when true is
	 * passed, otherwise its visibility is left unchanged.
	 */
	private void dismissLoadingDialog(final boolean isCollectionPhoneNumber) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				pushLinearLayout.setVisibility(View.VISIBLE);
				if (isCollectionPhoneNumber) {
					smsLinearLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Builds the alert on the UI thread so it can be called from network callbacks; with a null
	 * listener the confirm button only closes the alert.
	 */
	private void showAlertDialog(final String resultMsg, final DialogInterface.OnClickListener listener) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(NXUIUtil.makeTextView(activity, resultMsg, 0))
						.setCancelable(true)
						.setPositiveButton(localeManager.getString(R.string.confirm), listener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * viewId is compared with the view ids to choose which toggle to redraw. An id that matches
	 * neither view does nothing.
	 */
	private void changeImageView(final int viewId, final boolean agreeStatus) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The ids are compared on the UI thread when the posted task runs, against the two
				// toggle views found in onCreateDialog.
				if (viewId == setPushImageView.getId()) {
					if (agreeStatus) {
						setPushImageView.setImageResource(RES_IMAGE_CHECK_ON);
					} else {
						setPushImageView.setImageResource(RES_IMAGE_CHECK_OFF);
					}
				} else if (viewId == setSmsImageView.getId()) {
					if (agreeStatus) {
						setSmsImageView.setImageResource(RES_IMAGE_CHECK_ON);
					} else {
						setSmsImageView.setImageResource(RES_IMAGE_CHECK_OFF);
					}
				}
			}
		});
	}
}
