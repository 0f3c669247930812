/*
 * Receives a permission request's result, with the three arguments
 * Activity.onRequestPermissionsResult takes.
 */
package kr.co.callalin.npaccount.listener;

public interface NPRuntimePermissionListener {
    void onResult(int requestCode, String[] permissions, int[] grantResults);
}
