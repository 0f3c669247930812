package kr.co.callalin.mdev.android.activity;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Hands activity results to the callback registered for their request code. The host activity
 * forwards its onActivityResult here.
 */
public class NPActivityResultManager {

	public interface ActivityResultCallback {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private static volatile NPActivityResultManager instance = null;
	private final SparseArray<ActivityResultCallback> callbacks = new SparseArray<ActivityResultCallback>();

	public static NPActivityResultManager getInstance() {
		if (instance == null) {
			synchronized (NPActivityResultManager.class) {
				if (instance == null) {
					instance = new NPActivityResultManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A later registration for the same code replaces the earlier one.
	 */
	public synchronized void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
		callbacks.put(requestCode, callback);
	}

	/**
	 * Called from the host activity's onActivityResult. The callback is used once and then
	 * dropped; returns false when none was registered for the code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultCallback callback;
		synchronized (this) {
			callback = callbacks.get(requestCode);
			callbacks.remove(requestCode);
		}
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(requestCode, resultCode, data);
		return true;
	}
}
