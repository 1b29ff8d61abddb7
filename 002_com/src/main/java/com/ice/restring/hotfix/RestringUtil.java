package com.ice.restring.hotfix;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Internal utility functions.
 *
 */
class RestringUtil {

    /**
     * Returns the current language string code.
     */
    static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Gets the current language tag. The matching language tag could be found
     * at res/values-[langTag] for the localized resource.
     */
    static String getCurrentLangTag() {
        final String lang = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            return lang;
        }
        // Android resource folders mark the region with an "r", so "en" and "US" give "en-rUS".
        // With no country only "en" is returned.
        return String.format("%s-r%s", lang, country);
    }

    /**
     * Gets the current language script.
     *
     * @return if API level is >= 21 return language script else language code.
     */
    static String getCurrentLangScript() {
        // Locale.getScript exists only from API 21. Below that the language code is returned
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Locale.getDefault().getScript();
        }
        else {
            return Locale.getDefault().getLanguage();
        }
    }
}
