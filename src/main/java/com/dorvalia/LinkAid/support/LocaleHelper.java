/*
 * Stores a language code and builds contexts whose resources use it. Every path ends in
 * updateResources, which also sets the JVM default locale, so formatting elsewhere in the process
 * follows the chosen language.
 */
package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the chosen language in the "pref" preferences and applies it to a context. Until a
 * language is chosen, the system language is used.
 */
public class LocaleHelper {
    private static final String KEY_LANGUAGE = "language";

    /**
     * For attachBaseContext: returns base with the stored language applied.
     */
    public static Context onAttach(Context base) {
        return wrap(base);
    }

    public static Context wrap(Context base) {
        return updateResources(base, getLanguage(base));
    }

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The fallback is the current default locale, which updateResources itself replaces, so
        // after one call it is the last applied language.
        return prefs.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Stores the language. Screens already open pick it up when they are recreated.
     */
    public static Context setLocale(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // apply() writes in the background; the returned context is the one that carries the new
        // language.
        prefs.edit().putString(KEY_LANGUAGE, language).apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        // Built from the language alone, so the country part of the previous locale is dropped.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Copied so that the base context's configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
