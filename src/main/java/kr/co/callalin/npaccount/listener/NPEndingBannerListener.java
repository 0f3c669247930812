/*
 * Callbacks of the ending banner: a click with landing info, exit, and dismissal.
 */
package kr.co.callalin.npaccount.listener;

import android.app.Activity;

public interface NPEndingBannerListener {
    void onBannerClick(Activity activity, String landInfo);

    void onExit(Activity activity);

    void onDismissBanner();
}
