package kr.co.callalin.android.sns;

import android.os.Bundle;

/**
 * Result of a plugin call: a code (0 is success), its text and the call's values (may be null).
 */
public interface NPAuthListener {
	void onResult(int code, String text, Bundle data);
}
