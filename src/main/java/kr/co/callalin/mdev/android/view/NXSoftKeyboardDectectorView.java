package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.view.View;

/**
 * Empty full-size view laid over a screen. When the soft keyboard opens the window is resized
 * (the dialog theme asks for adjustResize), so this view loses height; when it closes the height
 * comes back. A change of at least KEYBOARD_MIN_DP tells a keyboard from smaller changes.
 */
public class NXSoftKeyboardDectectorView extends View {
	private static final int KEYBOARD_MIN_DP = 100;

	public interface OnShownKeyboardListener {
		void onShowSoftKeyboard();
	}

	public interface OnHiddenKeyboardListener {
		void onHiddenSoftKeyboard();
	}

	private boolean shownKeyboard = false;
	private OnShownKeyboardListener onShownKeyboard;
	private OnHiddenKeyboardListener onHiddenKeyboard;

	public NXSoftKeyboardDectectorView(Context context) {
		super(context);
	}

	public void setOnShownKeyboard(OnShownKeyboardListener listener) {
		onShownKeyboard = listener;
	}

	public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
		onHiddenKeyboard = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The first layout and a rotation (width changes) are no keyboard.
		if (oldh == 0 || w != oldw) {
			return;
		}

		int minHeight = (int) (KEYBOARD_MIN_DP * getResources().getDisplayMetrics().density);
		if (!shownKeyboard && oldh - h >= minHeight) {
			shownKeyboard = true;
			if (onShownKeyboard != null) {
				onShownKeyboard.onShowSoftKeyboard();
			}
		} else if (shownKeyboard && h - oldh >= minHeight) {
			shownKeyboard = false;
			if (onHiddenKeyboard != null) {
				onHiddenKeyboard.onHiddenSoftKeyboard();
			}
		}
	}
}
