/*
 * Subclass of Button whose two constructors only pass their arguments on, one for code and one for
 * layout inflation.
 */
package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The screens' common button.
 */
public class NXCommmonButton extends Button {

	public NXCommmonButton(Context context) {
		super(context);
	}

	public NXCommmonButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
