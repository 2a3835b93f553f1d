/*
 * Stores two settings, a float-view switch and a sort order, in one private shared-preferences
 * file. Each accessor reopens the file through the application instance, so that instance must
 * exist before any call.
 */
package com.app.detail.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.detail.MainApplication;

public class SettingsPrefs {

    private static final String KEY_FLOAT_VIEW_ENABLE = "key_float_view_enable";
    private static final String KEY_SORT = "key_sort";
    private static final String PREFERENCES_NAME = "detail_sp";

    public static boolean isFloatViewEnabled() {
        // Reads false when the switch was never saved.
        return getPrefs().getBoolean(KEY_FLOAT_VIEW_ENABLE, false);
    }

    private static SharedPreferences getPrefs() {
        return MainApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getSortOrder() {
        return getPrefs().getInt(KEY_SORT, 0);
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public static void setSortOrder(int order) {
        getPrefs().edit().putInt(KEY_SORT, order).apply();
    }

    public static void setFloatViewEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(KEY_FLOAT_VIEW_ENABLE, enabled).apply();
    }
}
