/*
 * Stores string settings in one private preferences file, ads_manager, so all keys, including
 * api_url, share one namespace; getString falls back to "".
 */
package com.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ads_manager", Context.MODE_PRIVATE);
    }

    public static void saveString(String key, String value, Context context) {
        // apply writes to disk in the background, but reads see the new value at once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getString(String key, Context context) {
        return getStringOrDefault(key, context, "");
    }

    public static String getStringOrDefault(String key, Context context, String fallback) {
        return preferences(context).getString(key, fallback);
    }
}
