/*
 * Shows promotion banners and routes clicks on them. Full banners are fetched for the given group
 * on each showBanner call and filtered against a per-banner "do not show" date kept in common
 * preferences. They are then shown in a full-screen dialog, while failures and empty results reach
 * the listener as results with error codes. Ending banners are split across two calls: getBanners
 * for group 0 stores that group's first banner as JSON in preferences, and showEndingBanner later
 * builds the closing dialog from the stored value. The click handlers report clicks to the server,
 * then open a URL or a board web page, or pass the banner's land info to the listener remembered
 * by the show call.
 */
package kr.co.callalin.npaccount.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.util.NXDateUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.promotion.request.NXToyGetBannerListRequest;
import kr.co.callalin.npaccount.promotion.request.NXToyIncrBannerClickCountRequest;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.android.ui.banner.NPFullBannerDialog;
import kr.co.callalin.toy.android.ui.banner.NXPClosingBannerDialog;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.model.NXToyBanner;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Manage banners.
 */
public class NXBannerManager {

    /**
     * Group codes as strings; getBanners compares String.valueOf of its int group code against
     * them, and click-count requests send them.
     */
    public static final String BANNER_GROUPCODE_ENDING_BANNER = "0";
    public static final String BANNER_GROUPCODE_STARTING_BANNER = "1";

    /**
     * Click kinds for full banners; clickBanner passes its requestType unchanged as the
     * click-count request type.
     */
    public static final int REQ_BANNER_CLICK_IMG = 0;
    public static final int REQ_BANNER_CLICK_BTN = 1;

    /**
     * Click kinds for the ending banner; clickClosingBanner reports only 0 and 1 to the server,
     * while 2 and 3 only call the ending listener.
     */
    public static final int REQ_ENDINGBANNER_CLICK_IMG = 0;
    public static final int REQ_ENDINGBANNER_CLICK_BTN = 1;
    public static final int REQ_ENDINGBANNER_CLICK_END = 2;
    public static final int REQ_ENDINGBANNER_DISMISS = 3;

    private NXToySessionManager sessionManager;
    private NXToyLocaleManager localeManager;
    private NXToyCommonPreferenceController commonPrefCtl;

    private static NXBannerManager instance;

    /**
     * Set by showBanner and read by dismissBannerDialog and clickBanner; each showBanner call
     * replaces it.
     */
    private NPBannerListener bannerListener;
    /**
     * Set only by showEndingBanner, so clickClosingBanner relies on that call having run first.
     */
    private NPEndingBannerListener endingBannerListener;

    /**
     * Lazy double-checked creation; the context is only handed to the constructor on the first
     * call.
     */
    public static NXBannerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NXBannerManager.class) {
                if (instance == null) {
                    instance = new NXBannerManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the shared reference so the next getInstance builds a new manager with no listeners
     * set.
     */
    public static void disposeOfInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    private NXBannerManager(Context context) {
        this.sessionManager = NXToySessionManager.getInstance();
        localeManager = NXToyLocaleManager.getInstance();
        commonPrefCtl = NXToyCommonPreferenceController.getInstance();
    }

    /**
     * Show full banner.
     */
    public void showBanner(final Activity activity, int groupCode, final NPBannerListener listener) {
        bannerListener = listener;
        NXToyGetBannerListRequest request = new NXToyGetBannerListRequest(groupCode);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult result) {
                // A non-success result goes straight to onFailed with the server's own code and
                // text.
                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    listener.onFailed(result);
                } else {
                    NXToyBannerListResult listResult = (NXToyBannerListResult) result;
                    // Copies the server list before filtering, because the result set's list is
                    // replaced further down.
                    ArrayList<NXToyBanner> bnList = new ArrayList<NXToyBanner>(listResult.result.bannerList);

                    // 배너 목록 조회 '성공'이지만, 등록된 배너가 없을때.
                    if (bnList.size() == 0) {
                        // A successful but empty list is reported through onFailed with
                        // NOT_REGISTERED_BANNER and the GetBannerList tag, so the listener can
                        // handle it like the request's own errors.
                        NXToyBannerListResult errorResult = new NXToyBannerListResult(NXToyErrorCode.NOT_REGISTERED_BANNER.getCode(), localeManager
                                .getString(R.string.npres_banner_not_registered));
                        errorResult.requestTag = NXToyRequestTag.GetBannerList.getValue();
                        listener.onFailed(errorResult);
                    }

                    else {
                        ArrayList<NXToyBanner> filteredBnList = new ArrayList<NXToyBanner>();

                        // Today's date as yyyyMMdd is the hide key: a banner whose stored not-show
                        // date equals it, ignoring case, is skipped for the rest of the day.
                        // Example: banners 11, 12 and 13, with only 12 stored under today's key,
                        // leave 11 and 13.
                        String todayBannerKey = NXDateUtil.getCurrentTimeFormat("yyyyMMdd");
                        for (NXToyBanner banner : bnList) {
                            String notShowDate = commonPrefCtl.getNotShowDateForBanner(banner.sn);
                            if (notShowDate.equalsIgnoreCase(todayBannerKey) == true) {
                                continue;
                            }
                            filteredBnList.add(banner);
                        }

                        // notShowDate 필터 적용후 보여질 배너가 없을 경우
                        if (filteredBnList.size() == 0) {
                            // HAVENT_SHOW_BANNER separates "all hidden today" from "none
                            // registered", though both carry the same localized message.
                            NXToyBannerListResult errorResult = new NXToyBannerListResult(NXToyErrorCode.HAVENT_SHOW_BANNER.getCode(), localeManager
                                    .getString(R.string.npres_banner_not_registered));
                            errorResult.requestTag = NXToyRequestTag.GetBannerList.getValue();
                            listener.onFailed(errorResult);
                        }
                        // 보여질 배너가 있을 경우.
                        else {
                            NXToyBannerListResult.ResultSet resultSet = listResult.result;
                            // The filtered list replaces the one in the result set, and only that
                            // filtered list reaches the dialog.
                            resultSet.bannerList = filteredBnList;

                            // Dialog creation is posted so it runs on the activity's UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NPFullBannerDialog starterDialog = NPFullBannerDialog.newInstance();
                                    starterDialog.setBannerInfoList(resultSet.bannerList);
                                    starterDialog.showDialog(activity, "NPFullBannerDialog");
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Set date of not show banner.
     */
    public void setNotShowDateForBanner(int bannerSn, String currentDate) {
        // Stores the date string as given; showBanner hides the banner only while this string
        // equals today's yyyyMMdd key, so callers must pass that format.
        commonPrefCtl.setNotShowDateForBanner(bannerSn, currentDate);
    }

    /**
     * Dismiss banner dialog.
     */
    public void dismissBannerDialog(Dialog dialog) {
        // Dismisses first, then fires onDismissBanner on the listener from the latest showBanner,
        // if one was set.
        dialog.dismiss();

        // dismiss callback event
        if (bannerListener != null)
            bannerListener.onDismissBanner();
    }

    /**
     * No listener is attached, so the outcome of the count request is never checked.
     */
    private void incrBannerClickCount(String groupCode, int sn, int reqType) {
        NXToyIncrBannerClickCountRequest request = new NXToyIncrBannerClickCountRequest(groupCode, sn, reqType);
        NXToyRequestPostman.getInstance().postRequest(request, null);
    }

    /**
     * <pre>
     * Reqeuest click event of banner.
     * requestType: 0: image, 1:button text
     * </pre>
     */
    public void clickBanner(Activity activity, NPFullBannerDialog dialog, NXToyBanner banner, int requestType) {

        // landType 0 opens landURL in an external viewer, 2 does nothing and is not counted, 3
        // opens landURL in the board web view, and any other value dismisses the dialog and passes
        // landInfo to the listener. Every counted click uses the starting-banner group code.
        if (banner.landType == 0) {
            try {
                incrBannerClickCount(BANNER_GROUPCODE_STARTING_BANNER, banner.sn, requestType);
                // parseUriFromUrlString gives null for a null or empty URL; any exception from
                // building or starting the intent is only logged, after the click has already been
                // counted.
                Intent intent = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(banner.landURL));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                ToyLog.d("FullBanner uri moving failed. exception:" + e.toString());
            }
        } else if (banner.landType == 2) {
            // no action
        } else if (banner.landType == 3) {
            incrBannerClickCount(BANNER_GROUPCODE_STARTING_BANNER, banner.sn, requestType);
            // Board, LandURL
            NXBoardManager.getInstance(activity.getApplicationContext()).showWebNotitle(activity, banner.landURL);
        } else {
            incrBannerClickCount(BANNER_GROUPCODE_STARTING_BANNER, banner.sn, requestType);

            // Dismissing before the callback lets the listener act without the banner still on
            // screen.
            dialog.dismiss();

            if (bannerListener != null)
                bannerListener.onBannerClick(activity, banner.landInfo);
        }
    }

    /**
     * <pre>
     * Get banner list.
     * </pre>
     * 
     * @param groupCode
     * - 0: ending banner, 1: starting banner.
     * @param listener
     * - NPListener.
     */
    public void getBanners(int groupCode, final NPListener listener) {
        // Unlike showBanner, this hands back the raw result, including an empty list, with no
        // not-show filter.
        NXToyGetBannerListRequest request = new NXToyGetBannerListRequest(groupCode);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult result) {
                // The ending banner group's first banner is what showEndingBanner shows; none clears it.
                if (String.valueOf(groupCode).equals(BANNER_GROUPCODE_ENDING_BANNER) && result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    List<NXToyBanner> endingBanners = ((NXToyBannerListResult) result).result.bannerList;
                    // A failed request leaves the previously stored ending banner in place.
                    commonPrefCtl.setEndingBanner(endingBanners.isEmpty() ? "" : NXJsonUtil.toJsonString(endingBanners.get(0)));
                }
                // The listener is called for every outcome, after the cache update.
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * <pre>
     * Request click event of ending banner.
     * 
     * 요청 종류[0:배너클릭(이미지), 1: 버튼클릭, 2: 게임종료, 3: 다시보지않기(dismiss)]
     * </pre>
     */
    public void clickClosingBanner(Activity activity, NXPClosingBannerDialog dialog, NXToyBanner banner, int clickType) {
        // Image and button clicks are counted first, with the click type as the request type. In
        // each branch, land type 0 opens the URL if it is non-null, 2 does nothing, and any other
        // value dismisses the dialog and passes the matching land info to the ending listener.
        if (clickType == REQ_ENDINGBANNER_CLICK_IMG) {
            incrBannerClickCount(BANNER_GROUPCODE_ENDING_BANNER, banner.sn, clickType);

            // The image uses its own imgLandType, imgLandURL and imgLandInfo fields, separate from
            // the button's landType fields.
            if (banner.imgLandType == 0) {
                if (banner.imgLandURL != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(banner.imgLandURL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToyLog.d("endingBanner image uri moving failed. exception:" + e.toString());
                    }
                }
            } else if (banner.imgLandType == 2) {
                // no action
            } else {
                dialog.dismiss();
                endingBannerListener.onBannerClick(activity, banner.imgLandInfo);
            }
        } else if (clickType == REQ_ENDINGBANNER_CLICK_BTN) {
            incrBannerClickCount(BANNER_GROUPCODE_ENDING_BANNER, banner.sn, clickType);

            if (banner.landType == 0) {
                if (banner.landURL != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(banner.landURL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToyLog.d("endingBanner button uri moving failed. exception:" + e.toString());
                    }
                }
            } else if (banner.landType == 2) {
                // no action
            } else {
                dialog.dismiss();
                endingBannerListener.onBannerClick(activity, banner.landInfo);
            }
        } else if (clickType == REQ_ENDINGBANNER_CLICK_END) {
            // Exit and dismiss send no click-count request; they only notify the listener from
            // showEndingBanner.
            endingBannerListener.onExit(activity);
        } else if (clickType == REQ_ENDINGBANNER_DISMISS) {
            endingBannerListener.onDismissBanner();
        }
    }

    /**
     * Show Ending Dialog.
     */
    public void showEndingBanner(Activity activity, final NPEndingBannerListener listener) {
        // Stores the listener that clickClosingBanner notifies; each call replaces the previous
        // one.
        endingBannerListener = listener;
        // The ending banner comes from preferences, not the network, so it shows whatever the last
        // getBanners of the ending banner group stored.
        NXPClosingBannerDialog endingBannerDialog = NXPClosingBannerDialog.newInstance(activity, commonPrefCtl.getEndingBanner());
        endingBannerDialog.showDialog(activity, "NXPClosingBannerDialog");
    }

    /**
     * Returns null instead of throwing for null or empty input; any other input has surrounding
     * whitespace trimmed before Uri.parse.
     */
    public Uri parseUriFromUrlString(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            ToyLog.d("In parseUriFromUrlString, url is emtpy string:[" + urlString + "]");
            return null;
        }
        return Uri.parse(urlString.trim());
    }
}
