/*
 * Persists the chosen language and country in GlobalSettings and returns a Context whose resources
 * use that locale. setLocale reapplies the stored pair. setNewLocale compares a new pair with the
 * stored one: an equal pair is only applied, while a different one is saved, applied and passed to
 * OrgBranding. An empty language leaves the context unchanged.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.util.Log;

import java.util.Locale;

public class LocaleManager {
    private static final String TAG = "LocaleManager";

    /**
     * The stored pair always equals itself, so this only reapplies it, or returns c unchanged when
     * no language is stored.
     */
    public static Context setLocale(Context c) {
        String language = GlobalSettings.read(c, "key_mx_language", null);
        String country = GlobalSettings.read(c, "key_mx_country", null);
        return setNewLocale(c, language, country);
    }

    public static Context setNewLocale(Context c, String language, String country) {
        String oldLanguage = GlobalSettings.read(c, "key_mx_language", null);
        String oldCountry = GlobalSettings.read(c, "key_mx_country", null);
        // Languages must match, and the countries must both be null or be equal. For example,
        // stored (en, US) with new (en, null) counts as a change and saves a null country.
        if (!TextUtils.isEmpty(language)) {
            if (language.equals(oldLanguage) && (country != null || oldCountry == null)
                    && (country == null || country.equals(oldCountry))) {
                // re-load resource if language and country are same
                return applyLocale(c, language, country);
            }

            Log.i(TAG, "old language = {}, country = {}, new language = {}, country = {}", oldLanguage, oldCountry,
                    language, country);
            // The pair is saved before it is applied, so later setLocale calls read it back.
            GlobalSettings.write(c, "key_mx_language", language);
            GlobalSettings.write(c, "key_mx_country", country);

            Context configuredContext = applyLocale(c, language, country);
            OrgBranding.getInstance().setLanguage(language, configuredContext);
            return configuredContext;
        } else {
            return c;
        }
    }

    @SuppressWarnings("deprecation")
    private static Context applyLocale(Context c, String language, String country) {
        Locale locale = null;
        if (TextUtils.isEmpty(country)) {
            locale = new Locale(language);
        } else {
            locale = new Locale(language, country);
        }

        Locale.setDefault(locale);
        Resources res = c.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            c = c.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return c;
    }
}
