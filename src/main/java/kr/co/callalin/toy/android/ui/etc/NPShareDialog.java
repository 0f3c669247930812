/*
 * Shows a full-screen dialog of share targets and sends a title, content and URL to whichever one
 * the user taps. The factory packs the three strings and a theme into the fragment arguments, and
 * onCreateDialog reads them back into fields, so the share methods only see values once the dialog
 * has been built. Each target button is tagged with its index, and onClick maps that index to a
 * ShareType that routes to SMS, email or a package-restricted send. An optional listener set
 * through setResultListener gets an NXToyShareResult carrying the tapped type.
 */
package kr.co.callalin.toy.android.ui.etc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.facebook.NPFacebook;
import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.api.result.NXToyShareResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPShareDialog extends NPDialogFragment implements OnClickListener {

	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_URL = "url";

	private String title;
	private String content;
	private String url;
	private NPListener resultListener;

	public static final String TAG = "NPShareDialog";

	/**
	 * Everything goes into the arguments bundle rather than fields, so the values can be read back
	 * when onCreateDialog runs; the listener is not stored here and must be set separately.
	 */
	public static NPShareDialog newInstance(String title, String content, String url){
		NPShareDialog dialog = new NPShareDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme);
		args.putString(NPShareDialog.KEY_TITLE, title);
		args.putString(NPShareDialog.KEY_CONTENT, content);
		args.putString(NPShareDialog.KEY_URL, url);
		dialog.setArguments(args);

		return dialog;
	}


	/**
	 * Each type number equals the index of the matching entry in the three id arrays in
	 * onCreateDialog, which is how a button's tag finds its constant; SMS and EMAIL hold labels
	 * rather than real package names and are handled apart from the package path.
	 */
	public enum ShareType {
		BAND(0, "com.nhn.android.band"), 
		LINE(1, "jp.naver.line.android"), 
		TWITTER(2, "com.twitter.android"), 
		FACEBOOK(3, "com.facebook.katana"), 
		SMS(4, "sms"), 
		EMAIL(5, "email");

		int type;
		String packageName;

		ShareType(int type, String packageName) {
			this.type = type;
			this.packageName = packageName;
		}

		public int getType() {
			return type;
		}

		public String getPackageName() {
			return packageName;
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.npshare);
		// Stretches the window in both directions so the layout fills the screen instead of
		// wrapping its content.
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		title = this.getArguments().getString(KEY_TITLE);
		content = this.getArguments().getString(KEY_CONTENT);
		url = this.getArguments().getString(KEY_URL);

		// The three arrays are parallel and ordered like ShareType (BAND 0 through EMAIL 5), so
		// row i pairs a label, a button and a name string; reordering one without the others
		// mislabels or misroutes buttons.
		int[] shareTypeTextList = { R.id.npshare_band, R.id.npshare_line, R.id.npshare_twitter, R.id.npshare_facebook, R.id.npshare_sms, R.id.npshare_email };
		int[] shareTypeButtonList = { R.id.npshare_band_btn, R.id.npshare_line_btn, R.id.npshare_twitter_btn, R.id.npshare_facebook_btn, R.id.npshare_sms_btn, R.id.npshare_email_btn };
		int[] shareTypeTitleList = { R.string.npshare_band, R.string.npshare_line, R.string.npshare_twitter, R.string.npshare_facebook, R.string.npshare_sms, R.string.npshare_email };

		TextView titleTextView = (TextView) dialog.findViewById(R.id.npshare_title);
		Button closeButton = (Button) dialog.findViewById(R.id.npshare_close_btn);

		// The heading text comes through the locale manager, while the row labels below are set
		// straight from string resource ids.
		titleTextView.setText(localeManager.getString(R.string.npshare_text));
		for (int i = 0; i < shareTypeTextList.length; i++) {
			TextView shareTypeNameTextView = (TextView) dialog.findViewById(shareTypeTextList[i]);
			Button shareTypeClickButton = (Button) dialog.findViewById(shareTypeButtonList[i]);

			shareTypeNameTextView.setText(shareTypeTitleList[i]);
			// The tag is the row index, which onClick parses back as the ShareType number, for
			// example the fourth button gets 3 and goes to FACEBOOK.
			shareTypeClickButton.setTag(i);
			shareTypeClickButton.setOnClickListener(this);
		}

		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				NPShareDialog.this.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void onClick(View v) {
		// The tag is an Integer boxed in setTag, so toString then parseInt recovers the same
		// number.
		int type = Integer.parseInt(v.getTag().toString());
		if (type == ShareType.SMS.getType()) {
			shareBySms(type);
		} else if (type == ShareType.EMAIL.getType()) {
			shareByEmail(type);
		} else {
			// Stays empty only if the tag matches no constant.
			String packageName = "";
			if (type == ShareType.BAND.getType()) {
				packageName = ShareType.BAND.getPackageName();
			} else if (type == ShareType.LINE.getType()) {
				packageName = ShareType.LINE.getPackageName();
			} else if (type == ShareType.TWITTER.getType()) {
				packageName = ShareType.TWITTER.getPackageName();
			} else if (type == ShareType.FACEBOOK.getType()) {
				packageName = ShareType.FACEBOOK.getPackageName();
			}
			share(type, packageName);
		}
	}

	public void setResultListener(NPListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * The text is built as "[title]\ncontent\nurl", e.g. "Hi", "Play", "u" gives "[Hi]\nPlay\nu".
	 */
	private void share(int type, String packageName) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		Activity activity = NPShareDialog.this.getActivity();
		shareIntent.putExtra(Intent.EXTRA_TEXT, "[" + title + "]\n" + content + "\n" + url);
		// Limiting the intent to one package makes isIntentAvailable test whether that specific
		// app can take it.
		shareIntent.setPackage(packageName);
		if (NXActivityUtil.isIntentAvailable(activity, shareIntent)) {
			// FACEBOOK skips the prepared intent and passes the raw fields to NPFacebook together
			// with the dialog's saved state.
			if (packageName.equals(ShareType.FACEBOOK.getPackageName())) {
				NPFacebook fbshare = new NPFacebook(activity);
				fbshare.share(activity, getDialog().onSaveInstanceState(), title, content, url);
			} else {
				startActivity(shareIntent);
			}
		} else {
			// Target app is not installed: open its store page instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}

		// This runs on every path above, including the store fallback, so the listener hears the
		// chosen type whether or not the content was sent.
		if(resultListener != null){
			NXToyShareResult result = new NXToyShareResult(0, "", "");
			result.result.shareAppNo = type;
			resultListener.onResult(result);
		}
		
		this.dismiss();
	}

	/**
	 * Returns early without notifying the listener when nothing handles smsto:, and unlike share()
	 * it leaves the dialog open.
	 */
	private void shareBySms(int type) {
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		// The body goes in the "sms_body" extra, which messaging apps read for an smsto: intent.
		sendIntent.putExtra("sms_body", "[" + title + "]\n" + content + "\n" + url);
		if (!NXActivityUtil.isIntentAvailable(getActivity(), sendIntent)) {
			return;
		}
		startActivity(sendIntent);
		
		if(resultListener != null){
			NXToyShareResult result = new NXToyShareResult(0, "", "");
			result.result.shareAppNo = type;
			resultListener.onResult(result);
		}
	}

	private void shareByEmail(int type) {
		// A mailto: URI with no address leaves the recipient to be chosen in the mail app, and the
		// same early return and no-dismiss behaviour as the SMS path applies.
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		email.putExtra(Intent.EXTRA_TEXT, "[" + title + "]\n" + content + "\n" + url);
		if (!NXActivityUtil.isIntentAvailable(getActivity(), email)) {
			return;
		}
		startActivity(email);
		
		if(resultListener != null){
			NXToyShareResult result = new NXToyShareResult(0, "", "");
			result.result.shareAppNo = type;
			resultListener.onResult(result);
		}
	}
}
