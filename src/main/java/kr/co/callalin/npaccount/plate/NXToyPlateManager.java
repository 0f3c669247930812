/*
 * Opens the plate-related dialogs: the base plate for a group (also the customer service entry
 * point, as group 0), the terms list, the account info and the game info. The base plate comes
 * from a per-locale JSON list cached in common preferences when one is present, and otherwise from
 * a server request for the requested group. The terms and game info dialogs always come from a
 * server request. Each network path posts through the shared request postman, and on a non-success
 * error code it logs the result and shows an alert with the server's error text and a localized
 * confirm button.
 */
package kr.co.callalin.npaccount.plate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsListRequest;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.plate.request.NXToyGetGameInfoRequest;
import kr.co.callalin.npaccount.plate.request.NXToyGetPlateRequest;
import kr.co.callalin.npaccount.plate.result.NXToyPlateInfoResult;
import kr.co.callalin.toy.android.ui.baseplate.NPGameInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPBasePlateDialog;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.result.NXToyGameInfoResult;
import kr.co.callalin.toy.api.result.NXToyResult;

public class NXToyPlateManager {

    private NXToySessionManager sessionManager = null;
    private NXToyLocaleManager localeManager = null;

    private NXToyCommonPreferenceController commonPrefCtl = null;
    private NPPlateListener plateListener = null;
    private ProgressDialog csLoadDialog = null;

    /**
     * Published through double-checked locking in getInstance; volatile so a thread reading it
     * outside the lock never sees a partly built manager.
     */
    public static volatile NXToyPlateManager instance;

    /**
     * Later calls return the existing manager and ignore their context argument.
     */
    public static NXToyPlateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NXToyPlateManager.class) {
                if (instance == null) {
                    instance = new NXToyPlateManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared reference so the next getInstance builds a fresh manager; callers already
     * holding the old one keep using it.
     */
    public static void disposeOfInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Caches the session, locale and common-preference singletons; the context argument is not
     * used here.
     */
    public NXToyPlateManager(Context context) {
        sessionManager = NXToySessionManager.getInstance();
        localeManager = NXToyLocaleManager.getInstance();
        commonPrefCtl = NXToyCommonPreferenceController.getInstance();
    }

    /**
     * Show customer service.
     */
    public void showCustomerService(final Activity activity) {
        showCustomerService(activity, null);
    }

    /**
     * Show customer service.
     */
    public void showCustomerService(final Activity activity, final Map<String, Object> params) {
        showCustomerService(activity, params, null);
    }

    /**
     * Show customer service.
     */
    public void showCustomerService(final Activity activity, final Map<String, Object> params, final NPPlateListener plateListener) {
        // paramStr is only used for the debug log; it stays null for a null or empty map, so the
        // log then prints "null".
        String paramStr = null;
        if (params != null && params.size() > 0) {
            // for Debug
            Gson gson = new Gson();
            try {
                paramStr = gson.toJson(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ToyLog.d("" + paramStr);
        // Customer service is the base plate of group 0, shown with the caller's params and
        // listener.
        showPlate(activity, 0, params, plateListener);
    }

    /**
     * Show base plate.
     */
    public void showPlate(final Activity activity, final Map<String, Object> params) {
        showPlate(activity, 0, params, null);
    }

    /**
     * Show base plate with specified group.
     */
    public void showPlate(final Activity activity, final int group, final Map<String, Object> params) {
        showPlate(activity, group, params, null);
    }

    /**
     * Show base plate with specified group.
     */
    public void showPlate(final Activity activity, final int group, final Map<String, Object> params, final NPPlateListener plateListener) {
        // Each call overwrites the listener kept on the manager; the dialog also receives the same
        // listener directly below.
        this.plateListener = plateListener;
        // "{}" is only the logged default; a serialization failure leaves paramStr null and the
        // exception is ignored, so logging never stops the plate from opening.
        String paramStr = "{}";
        if (params != null && params.size() > 0) {
            // for Debug
            paramStr = null;
            Gson gson = new Gson();
            try {
                paramStr = gson.toJson(params);
            } catch (Exception e) {

            }

        }
        ToyLog.d("" + paramStr);

        // 1. base plate list 확인
        final String basePlateStr = commonPrefCtl.getBasePlate(localeManager.getLocale().getLocaleCode());
        // When the cached string passes NXStringUtil.isNotNull, the dialog is built from it and no
        // request is sent.
        if (NXStringUtil.isNotNull(basePlateStr)) {
            List<NXToyBasePlate> basePlateList = NXJsonUtil.fromObject(basePlateStr, new TypeToken<ArrayList<NXToyBasePlate>>() {
            }.getType());

            // Only the first entry whose group matches opens a dialog; if none matches, the method
            // returns without showing anything or calling the listener. Example: cached groups 0
            // and 2 with group 1 requested open nothing.
            for (int i = 0; i < basePlateList.size(); i++) {
                NXToyBasePlate basePlate = basePlateList.get(i);
                if (basePlate.group == group) {
                    Gson gson = new Gson();
                    // Both the plate and the params go to the dialog as JSON strings; a null
                    // params map serializes as "null" under Gson.
                    NXPBasePlateDialog baseplateDialog = NXPBasePlateDialog.newInstance(activity, gson.toJson(basePlate), gson.toJson(params));
                    baseplateDialog.setPlateListener(plateListener);
                    baseplateDialog.showDialog(activity, "NXPBasePlateDialog");

                    break;
                }
            }
        } else {
            // base plate list 정보가 최신 상태가 아닐때.

            NXToyGetPlateRequest request = new NXToyGetPlateRequest(group);
            NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                @Override
                public void onComplete(final NXToyResult result) {
                    if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                        NXToyPlateInfoResult plateResult = (NXToyPlateInfoResult) result;
                        NXToyPlateInfoResult.ResultSet infoResultSet = plateResult.result;

                        // Rebuilds the same NXToyBasePlate shape as the cached path, so the dialog
                        // receives the same kind of JSON from either source.
                        NXToyBasePlate basePlate = new NXToyBasePlate();
                        basePlate.group = group;
                        basePlate.items = infoResultSet.items;
                        basePlate.title = infoResultSet.title;

                        Gson plateGson = new Gson();
                        String basePlateStr = plateGson.toJson(basePlate);

                        Gson paramsGson = new Gson();
                        String paramStr = paramsGson.toJson(params);

                        NXPBasePlateDialog baseplateDialog = NXPBasePlateDialog.newInstance(activity, basePlateStr, paramStr);
                        // The listener here is the method argument captured by the callback, not
                        // the field, so a later showPlate call cannot swap it.
                        baseplateDialog.setPlateListener(plateListener);
                        baseplateDialog.showDialog(activity, "NXPBasePlateDialog");
                    } else {
                        ToyLog.e(result.toString());

                        // The alert touches views, so it is posted to the activity's UI thread;
                        // result is final so the Runnable can read its errorText.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity).setMessage(result.errorText)
                                        .setPositiveButton(localeManager.getString(R.string.confirm), null).create().show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * <pre>
     * Show policy list.
     * <br>
     * </pre>
     */
    public void showTermsList(final Activity activity, final String title) {
        // Terms are requested for the fixed "baseplate" key on every call; title only labels the
        // dialog.
        NXToyGetTermsListRequest request = new NXToyGetTermsListRequest("baseplate");
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    NXToyTermsListResult infoResult = (NXToyTermsListResult) result;
                    NXToyTermsListResult.ResultSet res = infoResult.result;

                    NPTermsListDialog termsDialog = NPTermsListDialog.newInstance(title);
                    // The dialog gets the server's terms list exactly as returned.
                    termsDialog.setTermsList(res.terms);
                    termsDialog.showDialog(activity, "NPTermsListDialog");
                } else {
                    ToyLog.e(result.toString());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(result.errorText)
                                    .setPositiveButton(localeManager.getString(R.string.confirm), null).create().show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Show my account dialog.
     */
    public void showMyAccount(Activity activity, String title) {
        // A session type of -1 makes this return with no dialog and no callback; otherwise the
        // same type is passed to the dialog.
        if (sessionManager.getSession().getType() == -1)
            return;
        NXToySession session = sessionManager.getSession();
        int accountType = session.getType();
        NPUserInfoDialog userInfoDialog = NPUserInfoDialog.newInstance(title, accountType);
        userInfoDialog.showDialog(activity, "NPUserInfoDialog");
    }

    /**
     * <pre>
     * Show information of game.
     * </pre>
     */
    public void showGameInfo(final Activity activity) {

        // Game info is fetched on every call with no caching.
        NXToyGetGameInfoRequest request = new NXToyGetGameInfoRequest();
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    NXToyGameInfoResult infoResult = (NXToyGameInfoResult) result;
                    NXToyGameInfoResult.ResultSet res = infoResult.result;

                    // The whole ResultSet is serialized to JSON because the dialog takes its data
                    // as a string.
                    String jsonString = new Gson().toJson(res);

                    NPGameInfoDialog npGameInfoDialog = NPGameInfoDialog.newInstance(jsonString);
                    npGameInfoDialog.showDialog(activity, "NPGameInfoDialog");
                } else {
                    ToyLog.e(result.toString());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(result.errorText)
                                    .setPositiveButton(localeManager.getString(R.string.confirm), null).create().show();
                        }
                    });
                }
            }
        });
    }
}
