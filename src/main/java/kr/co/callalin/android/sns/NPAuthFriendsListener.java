package kr.co.callalin.android.sns;

import android.os.Bundle;

import java.util.List;

/**
 * Result of a friend list call: a code (0 is success), its text, whether a next page follows and
 * the friends.
 */
public interface NPAuthFriendsListener {
	void onResult(int code, String text, boolean hasNext, List<Bundle> friends);
}
