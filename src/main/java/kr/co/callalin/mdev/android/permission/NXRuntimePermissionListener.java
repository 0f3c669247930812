/*
 * Receives a request's code, its permissions and the grant result of each.
 */
package kr.co.callalin.mdev.android.permission;

public interface NXRuntimePermissionListener {
	void onResult(int requestCode, String[] permissions, int[] grantResults);
}
