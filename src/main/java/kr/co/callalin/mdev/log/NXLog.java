package kr.co.callalin.mdev.log;

import com.callalin.core.log.ToyLog;

/**
 * Logging facade of the mdev, toy and sns code, over ToyLog.
 */
public class NXLog {

	public static void debug(String message) {
		ToyLog.d(message);
	}

	public static void error(String message) {
		ToyLog.e(message);
	}
}
