package kr.co.callalin.android.sns.email;

import android.os.Bundle;

/**
 * Result of the email screens: a code (0 is success), its text and the "toyresult" /
 * "toysession" JSON values.
 */
public interface NPEmailListener {
	void onComplete(int resultCode, String errorText, Bundle bundle);
}
