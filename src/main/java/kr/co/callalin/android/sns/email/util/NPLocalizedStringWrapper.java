package kr.co.callalin.android.sns.email.util;

import android.content.Context;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.toy.api.request.tools.platforminfo.NXToyPlatformInfo;

/**
 * Looks up string resources in the platform locale, not the device locale.
 */
public class NPLocalizedStringWrapper {
    private Context context;

    public NPLocalizedStringWrapper(Context context) {
        this.context = context;

    }

    public String getString(int strResourceID) {
        // Reads the platform locale on every call rather than caching it, so a locale change takes
        // effect on the next lookup.
        String local = NXToyPlatformInfo.getDefaultPlatformInfo().getLocale().getLocaleCode();
        return NXLocalizedString.getText(context, local, strResourceID);
    }
}
