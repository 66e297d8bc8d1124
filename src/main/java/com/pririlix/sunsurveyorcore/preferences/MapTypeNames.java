package com.pririlix.sunsurveyorcore.preferences;

import android.content.Context;

import androidx.preference.PreferenceManager;

import settings.AppSettings;

/**
 * Reads single preferences by key from the default SharedPreferences, for the older screens.
 */
public class MapTypeNames {

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Brings the app's settings up to date after a screen wrote preferences itself.
     */
    public static void reload(Context context) {
        AppSettings.getInstance().update(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
