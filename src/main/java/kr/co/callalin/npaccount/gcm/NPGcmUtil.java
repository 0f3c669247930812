/*
 * Registers the app for Google Cloud Messaging and keeps the registration ID in a private
 * preferences file together with the app version code. gcmInit checks Play services, then reads
 * the stored ID on a new thread. If there is no stored ID, or the version code has changed, it
 * asks the UI thread to start an AsyncTask that registers with the sender ID and stores the
 * result. Outcomes reach the listener as ConnectionResult codes. The registration ID and sender ID
 * are static fields shared by these steps, so gcmInit must set senderID before registration runs.
 */
package kr.co.callalin.npaccount.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.listener.NPGCMListener;

public class NPGcmUtil {

	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String TAG = "NPGCM";

	private static GoogleCloudMessaging gcm;
	/**
	 * Written on the init thread and on the AsyncTask worker, and read in onPostExecute.
	 */
	private static String regid;

	private static String senderID;

	public static boolean gcmInit(final Activity activity, NPGCMListener listener ,boolean isSkipErrorDialog ,String senderId) {

		boolean result = false;
		final Context ctx = activity.getApplicationContext();
		NPGcmUtil.senderID = senderId;

		int status = NPGoogleSignIn.isAvailable(activity, false);

		// If the store app is present, SERVICE_MISSING falls through to the status check below,
		// which reports the same code to the listener.
		if (status == ConnectionResult.SERVICE_MISSING) {
			try {
				activity.getPackageManager().getApplicationInfo("com.android.vending", 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.i(TAG, "Android market is not installed");
				if (listener != null) {
					listener.onResult(ConnectionResult.SERVICE_MISSING);
				}
				return false;
			}
		}

		if (status != ConnectionResult.SUCCESS) {
			// Passes true only when isSkipErrorDialog is false, while the first call above always
			// passed false.
			NPGoogleSignIn.isAvailable(activity, isSkipErrorDialog == false);
			if (listener != null) {
				listener.onResult(status);
			}
		} else {
			gcm = GoogleCloudMessaging.getInstance(activity);
			Runnable gcmInitRunnable = new Runnable() {
				@Override
				public void run() {
					SharedPreferences preferences = getGcmPreferences(ctx);
					regid = preferences.getString(PROPERTY_REG_ID, "");
					if ("".equalsIgnoreCase(regid)) {
						Log.i(TAG, "Registration not found.");
						regid = "";
					}

					// With Integer.MIN_VALUE as the default, an ID stored without a version fails
					// to match a real version code such as 3 and is treated as stale.
					int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
					int currentVersion = getAppVersion(ctx);
					if (registeredVersion != currentVersion) {
						Log.i(TAG, "App version changed.");
						regid = "";
					}

					if ("".equalsIgnoreCase(regid)) {
						// AsyncTask is meant to be started from the main thread, so registration
						// is posted there from this worker thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i(TAG, "registerInBackground");
								registerInBackground(ctx, listener);
							}
						});

					} else if (listener != null) {
						listener.onResult(ConnectionResult.SUCCESS);
					}
				}
			};

			Thread gcmInitThread = new Thread(gcmInitRunnable);
			gcmInitThread.start();
			// true only means the check passed and the init thread started; the real outcome
			// arrives later and only through the listener.
			result = true;
		}
		return result;
	}

	/**
	 * Passes no listener and does not skip the dialog, while the three-argument overload passes
	 * the listener and skips the dialog.
	 */
	public static boolean gcmInit(Activity activity , String senderId) {
		return gcmInit(activity, null ,false ,senderId);
	}

	public static boolean gcmInit(Activity activity , String senderId , NPGCMListener listener) {
		return gcmInit(activity, listener ,true ,senderId);
	}

	/**
	 * Saving the version code with the ID is what lets gcmInit and getRegistrationId reject the ID
	 * after an app update.
	 */
	private static void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, and here it runs on the AsyncTask worker thread.
		editor.commit();
	}

	/**
	 * Applies the same staleness rules as gcmInit without starting registration: it returns ""
	 * when there is no ID or when the ID was saved under another version code.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if ("".equalsIgnoreCase(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}

		return registrationId;
	}
	
    private static void registerInBackground(final Context ctx, final NPGCMListener listener) {
        new AsyncTask<Void, Void, String>() {
            private int status = ConnectionResult.SUCCESS;

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(ctx);
                    }
                    // Uses the static senderID last set by gcmInit.
                    regid = gcm.register(senderID);
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    storeRegistrationId(ctx, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    status = ConnectionResult.NETWORK_ERROR;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg);
                NXLog.debug(regid);
                if (listener != null) {
                    // A register that threw IOException is reported as NETWORK_ERROR.
                    listener.onResult(status);
                }
            }
        }.execute(null, null, null);
    }

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the app's own package becomes an unchecked exception that escapes
			// from whichever thread called this.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
    private static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences("NPAccountGCMPref", Context.MODE_PRIVATE);
    }

	private static void sendRegistrationIdToBackend() {

	}

	/**
	 * Unlike getRegistrationId, this skips the version check, so it can return an ID saved under
	 * an older version code.
	 */
	public static String getPushToken(Context context) {
		SharedPreferences sharedPreferences = getGcmPreferences(context);
		return sharedPreferences.getString(PROPERTY_REG_ID, "");
	}
}
