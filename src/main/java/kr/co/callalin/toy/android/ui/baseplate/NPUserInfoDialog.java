/*
 * Shows a full-screen dialog that tells the user which kind of account they are logged in with, as
 * a text and an icon. newInstance puts a title and an integer login type into the arguments.
 * onCreateDialog reads them back, maps the type through a switch to a message resource and a
 * drawable, and binds both into the user_info layout. The back button is hidden, and the close
 * button dismisses the dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPUserInfoDialog extends NPDialogFragment {
	public static final String TAG = "NPUserInfoDialog";

	public static final String KEY_TITLE = "title";
	public static final String KEY_LOGIN_TYPE = "loginType";

	public NPUserInfoDialog() {
	}

	public static NPUserInfoDialog newInstance(String title, int loginType) {
		NPUserInfoDialog frag = new NPUserInfoDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(KEY_TITLE, title);
		args.putInt(KEY_LOGIN_TYPE, loginType);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.user_info);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		TextView tvLogin = (TextView) dialog.findViewById(R.id.login_text);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		ImageView iconImage = (ImageView) dialog.findViewById(R.id.login_type_icon);
		RelativeLayout back = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout close = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

		// Missing arguments fall back to 0 and an empty title. Type 0 matches no case below, so
		// the text stays empty and the icon resource stays 0.
		int loginType = getArguments().getInt(KEY_LOGIN_TYPE, 0);
		String titleStr = getArguments().getString(KEY_TITLE, "");

		back.setVisibility(View.GONE);

		// An empty or missing title is shown as the fixed text "Setting" instead.
		if (NXStringUtil.isNotNull(titleStr)) {
			title.setText(titleStr);
		} else {
			title.setText("Setting");
		}

		String loginTypeText = "";
		int iconResId = 0;

		// login type codes
		switch (loginType) {
			case 9999:
				loginTypeText = localeManager.getString(R.string.nplogin_login_text_msg_guest);
				iconResId = R.drawable.btn_account_guest;
				break;
			case 4:
				// Each message resource goes through String.format with an empty string as its
				// only argument, which fills a placeholder with nothing.
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_email), "");
				iconResId = R.drawable.btn_account_email;
				break;
			case 101:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_facebook), "");
				iconResId = R.drawable.btn_account_facebook;
				break;
			case 103:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_google), "");
				iconResId = R.drawable.btn_account_google;
				break;
			case 9998:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_gamecenter), "");
				iconResId = R.drawable.btn_account_playgame_white;
				break;
			case 102:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_twitter), "");
				iconResId = R.drawable.btn_account_twitter;
				break;
			// Types 1 and 8 share one text and icon, as do types 3 and 104 further down.
			case 1:
			case 8:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_nxcom), "");
				iconResId = R.drawable.btn_account_nexon;
				break;
			case 5:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_daum), "");
				iconResId = R.drawable.btn_account_daum;
				break;
			case 106:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_lego), "");
				iconResId = R.drawable.btn_account_legoid;
				break;
			case 3:
			case 104:
				loginTypeText = String.format(localeManager.getString(R.string.nplogin_login_text_msg_naver), "");
				iconResId = R.drawable.btn_account_naver;
				break;
			default:
				break;
		}
		// Removes every '[' and ']' left in the message, so a text such as "[a] b" becomes "a b".
		loginTypeText = loginTypeText.replace("[", "").replace("]", "");

		// When no case matched, iconResId is still 0 and no image is set from a resource.
		iconImage.setImageResource(iconResId);
		tvLogin.setText(loginTypeText);

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return dialog;
	}
}
