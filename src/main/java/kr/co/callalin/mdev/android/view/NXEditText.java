/*
 * Wraps a transparent, single-line EditText in a FrameLayout so the frame's background is the one
 * that shows, and passes the setup and text calls straight to the inner field. The inner
 * TextWatcher relays only onTextChanged to the one listener. That listener is read at each change,
 * so a listener set or replaced later takes effect at once. Showing and hiding the keyboard go
 * through the system InputMethodManager, with the inner field as the target.
 */
package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Input box: a frame holding one EditText. The frame carries the background (the screens swap it
 * to mark a wrong input), the EditText the text.
 */
public class NXEditText extends FrameLayout {

	public interface NPTextChangedListener {
		void onTextChanged(CharSequence s, int start, int before, int count);
	}

	private EditText editText;
	private NPTextChangedListener listener;

	public NXEditText(Context context) {
		this(context, null);
	}

	public NXEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		editText = new EditText(context);
		// Transparent so the frame's background is what the screens see; the field draws none of
		// its own.
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setSingleLine(true);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Until setListener is called there is no listener, and edits before then reach no
				// one.
				if (listener != null) {
					listener.onTextChanged(s, start, before, count);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Fills the frame's width and takes the height of one text line.
		addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setListener(NPTextChangedListener listener) {
		this.listener = listener;
	}

	public void setEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
		editText.setOnEditorActionListener(editorActionListener);
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void setTextColorHint(int color) {
		editText.setHintTextColor(color);
	}

	public void setInputType(int type) {
		editText.setInputType(type);
	}

	public void setImeOption(int imeOptions) {
		editText.setImeOptions(imeOptions);
	}

	/**
	 * Masks the input, for passwords.
	 */
	public void setTransformationMethod() {
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	public void setFocus() {
		editText.requestFocus();
	}

	public String getText() {
		// Never null: EditText's getText returns an Editable, which is empty when nothing was
		// typed.
		return editText.getText().toString();
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public void showSoftKeyBoard() {
		// The input method shows only for the focused view, so focus is requested first.
		editText.requestFocus();
		getInputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideSoftKeyBoard() {
		getInputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
