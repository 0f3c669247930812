package kr.co.callalin.mdev.android.view.dialog;

import android.app.Activity;
import android.app.Dialog;

/**
 * Plain dialog owned by the activity it is shown over.
 */
public class NXDialog extends Dialog {

	public NXDialog(Activity activity) {
		super(activity);
		setOwnerActivity(activity);
	}
}
