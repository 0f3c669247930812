package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NXUIUtil {
	private static final int PADDING_DP = 20;

	/**
	 * A padded text view for an alert's body; gravity 0 keeps the default (top, start).
	 */
	public static View makeTextView(Context context, String text, int gravity) {
		TextView textView = new TextView(context);
		int padding = NXGraphicUtil.dipToPix(context, PADDING_DP);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(gravity);
		textView.setText(text);
		return textView;
	}
}
