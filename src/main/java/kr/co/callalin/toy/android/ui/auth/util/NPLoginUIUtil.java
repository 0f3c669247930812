/*
 * Maps an integer login type code to the drawable for its account button and to the localized
 * label for that login, so UI code can render a login choice from one code. The two lookups are
 * independent switches with no shared state. The label lookup reads its strings through the locale
 * manager singleton.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPLoginUIUtil {

	/**
	 * Returns a drawable resource id, or -1 when the code has no case. For example, 7, 9001 and
	 * 9002 have labels below but yield -1 here, so callers must check the result before using it
	 * as a resource.
	 */
	public static int loginIconType(int type){
		int iconType = -1;

		switch (type){
			case 101: //Facebook
				iconType = R.drawable.btn_account_facebook;
				break;
			case 102: //Twitter
				iconType = R.drawable.btn_account_twitter;
				break;
			case 103: //Google
				iconType = R.drawable.btn_account_google;
				break;
			// Two codes share one icon here and in the 1/8 case, and the label method groups the
			// same pairs.
			case 3: //Naver
			case 104:
				iconType = R.drawable.btn_account_naver;
				break;
			case 5: //Daum
				iconType = R.drawable.btn_account_daum;
				break;
			case 1:
			case 8: //Nexon
				iconType = R.drawable.btn_account_nexon;
				break;
			case 106://LEGO
				iconType = R.drawable.btn_account_legoid;
				break;
			case 9999: //Guest
				iconType = R.drawable.btn_account_guest;
				break;
			case 9998: //if GameCenter
				iconType = R.drawable.btn_account_playgame_white;
				break;
			case 4: //email
				iconType = R.drawable.btn_account_email;
			break;
		}

		return iconType;
	}
	/**
	 * Returns the localized button label for a login type, or an empty string for any code without
	 * a case. Unlike the icon lookup, it also covers -1 and 0.
	 */
	public static String getNameFromLoginType(int type){
		String loginTypeName = "";
		// Labels are read through the shared locale manager instance on every call, so nothing is
		// cached between calls.
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

		switch (type){
			case -1:
				loginTypeName = localeManager.getString(R.string.nplogin_type_notlogined_btn);
				break;
			case 0:
				loginTypeName = localeManager.getString(R.string.nplogin_type_default_btn);
				break;
			case 1:
			case 8:
				loginTypeName = localeManager.getString(R.string.nplogin_type_nexon_btn);
				break;

			case 7: // Maple
				loginTypeName = localeManager.getString(R.string.nplogin_type_mapleid_btn);
				break;
			case 101: // Facebook
				loginTypeName = localeManager.getString(R.string.nplogin_type_facebook_btn);
				break;
			case 102: // Twitter
				loginTypeName = localeManager.getString(R.string.nplogin_type_twitter_btn);
				break;
			case 3: // Naver
			case 104:
				loginTypeName = localeManager.getString(R.string.nplogin_type_naver_btn);
				break;
			case 103: // Google
				loginTypeName = localeManager.getString(R.string.nplogin_type_gplus_btn);
				break;

			case 106: // lego
				loginTypeName = localeManager.getString(R.string.nplogin_type_lego_btn);
				break;

			case 9999: // Guest
				loginTypeName = localeManager.getString(R.string.nplogin_type_guest_btn);
				break;

			case 9002:
				loginTypeName = localeManager.getString(R.string.nplogin_type_playpark_btn);
				break;

			case 9001:
				loginTypeName = localeManager.getString(R.string.nplogin_type_kakao_btn);
				break;

			case 9998: // if gamecenter loginType way
				loginTypeName = localeManager.getString(R.string.nplogin_type_gamecenter_btn);
				break;

			case 4:	// email
				loginTypeName = localeManager.getString(R.string.nplogin_type_email_btn);
				break;
			case 5:
				loginTypeName = localeManager.getString(R.string.nplogin_type_daum_btn);
				break;
		}
		return loginTypeName;
	}
}
