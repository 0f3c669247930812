package kr.co.callalin.mdev.android.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Base of the SDK's screens. Each factory puts its style under "android:theme" in the arguments
 * (the key DialogFragment itself keeps the theme under in saved state); the dialog is built with
 * it, and the dialog's back key goes to onBackPressed().
 */
public class NPDialogFragment extends DialogFragment {
	public static final String KEY_THEME = "android:theme";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey(KEY_THEME)) {
			setStyle(STYLE_NORMAL, arguments.getInt(KEY_THEME));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				NPDialogFragment.this.onBackPressed();
			}
		};
	}

	/**
	 * Called for the back key; the default closes the dialog.
	 */
	public void onBackPressed() {
		dismiss();
	}

	public void showDialog(Activity activity, String tag) {
		show(activity.getFragmentManager(), tag);
	}
}
