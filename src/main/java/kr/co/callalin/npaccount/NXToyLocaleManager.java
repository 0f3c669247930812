/*
 * Resolves SDK strings in the language saved in the common preferences rather than the device's.
 * initialize must run before getInstance returns anything. getLocale and getCountry read the
 * preference on every call, so a changed preference takes effect at once.
 */
package kr.co.callalin.npaccount;

import android.content.Context;
import android.content.res.Configuration;

import com.callalin.core.preference.NXToyCommonPreferenceController;

import java.util.Locale;

import kr.co.callalin.mdev.locale.NXLocale;

/**
 * The SDK's language and country, from the common preferences, and its strings in that language.
 * getInstance() is null until the SDK has started (NPAccount.getInstance(Activity)).
 */
public class NXToyLocaleManager {
    /**
     * volatile so an instance set by initialize on one thread is seen by reads on others.
     */
    private static volatile NXToyLocaleManager instance;

    private final Context context;

    private NXToyLocaleManager(Context context) {
        this.context = context;
    }

    public static NXToyLocaleManager getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        // Keeping the application context means an activity passed in is not held.
        instance = new NXToyLocaleManager(context.getApplicationContext());
    }

    public NXLocale.LOCALE getLocale() {
        return NXLocale.getLocaleCode(NXToyCommonPreferenceController.getInstance().getLocale());
    }

    public NXLocale.COUNTRY getCountry() {
        return NXLocale.getCountryCode(NXToyCommonPreferenceController.getInstance().getCountry());
    }

    public String getString(int resId) {
        // The locale code is split at the underscore into language and country, e.g. "ko_KR" gives
        // Locale("ko", "KR"); the code must contain one.
        String[] parts = getLocale().getLocaleCode().split("_");
        // A copy of the current configuration, so the application's own resources keep their
        // locale and only the temporary configuration context sees the new one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(parts[0], parts[1]));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }
}
