/*
 * Supplies localized strings by resource ID, passing every lookup to the NXToyLocaleManager
 * singleton rather than to the held Context.
 */
package kr.co.callalin.android.sns.email.util;

import android.content.Context;

import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPLocalizedStringWrapper {
    private Context context;

    public NPLocalizedStringWrapper(Context context) {
        this.context = context;

    }

    public String getString(int strResourceID) {
        return NXToyLocaleManager.getInstance().getString(strResourceID);
    }
}
