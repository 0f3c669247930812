/*
 * Keeps one listener per request code in a map shared by requestPermissions and
 * onRequestPermissionsResult. A request either answers at once, when every permission is already
 * held, or stores its listener and asks the system, directly or after a guide dialog. The result
 * forwarded by the Activity then removes that listener and calls it. One singleton holds the map.
 */
package kr.co.callalin.mdev.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions and hands the answer to the listener of the request code. The host
 * Activity forwards onRequestPermissionsResult to onRequestPermissionsResult here.
 */
public class NXRuntimePermissionManager {
	/**
	 * A second request with the same code, made before the first is answered, replaces the first
	 * listener, which is then never called.
	 */
	private final Map<Integer, NXRuntimePermissionListener> listeners = new HashMap<Integer, NXRuntimePermissionListener>();

	private static class Singleton {
		private static final NXRuntimePermissionManager instance = new NXRuntimePermissionManager();
	}

	public static NXRuntimePermissionManager getInstance() {
		return Singleton.instance;
	}

	public boolean isPermissionFromManifest(Activity activity, String permission) {
		try {
			// True only when the manifest declares the permission. It does not tell whether the
			// permission is granted.
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isGrantsAllPermission(int[] grantResults) {
		// Null or empty counts as not granted. Any non-zero entry fails, so {0, -1} (granted,
		// denied) gives false.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Permissions already granted are answered at once. Otherwise the guide message, when there is
	 * one, is shown first and the system asks on confirm.
	 */
	public void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, String guideMessage, NXRuntimePermissionListener listener) {
		// Activity.checkSelfPermission and requestPermissions exist only from API 23.
		int[] grantResults = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = activity.checkSelfPermission(permissions[i]);
		}
		// An empty permissions array counts as not granted, so it goes on to request the
		// permissions.
		if (isGrantsAllPermission(grantResults)) {
			listener.onResult(requestCode, permissions, grantResults);
			return;
		}

		// Stored before asking, so the system's answer finds the listener.
		listeners.put(requestCode, listener);
		if (guideMessage == null) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		// The dialog cannot be cancelled and has only OK, so the system prompt appears once the
		// user confirms.
		showPermissionAlert(activity, guideMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.requestPermissions(permissions, requestCode);
			}
		});
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Removing the entry makes each listener single-use. A code with no listener is ignored.
		NXRuntimePermissionListener listener = listeners.remove(requestCode);
		if (listener != null) {
			listener.onResult(requestCode, permissions, grantResults);
		}
	}

	public void showPermissionAlert(Activity activity, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}
}
