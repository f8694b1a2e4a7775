/*
 * Reads and edits a JSON ad configuration kept in shared preferences under one key. Each lookup
 * parses the stored string, reads a named field holding a JSON array encoded as a string, and
 * picks one entry at random. Removal rewrites the arrays and saves the whole object back. Failures
 * are logged and become an empty string or a silent no-op.
 */
package com.ads.manager;

import android.content.Context;

import com.common.core.model.JsonData;
import com.common.core.util.JsonParser;
import com.common.core.util.PreferenceHelper;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsConfig {
    /**
     * Returns a random entry of the "full" array, or "" when the config can't be parsed or the
     * field is missing. An empty array also gives "": nextInt(0) throws, and the catch turns that
     * into "". With three ids, nextInt(3) yields 0, 1 or 2.
     */
    public static String getFullAdId(Context context) {
        final JsonData adsConfig = loadAdsConfig(context);
        if (adsConfig == null) {
            return "";
        }
        try {
            JSONArray arrFull = new JSONArray(adsConfig.getString("full", ""));
            return arrFull.getString(new Random().nextInt(arrFull.length()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Same lookup as getFullAdId, but on the "banner" array.
     */
    public static String getBannerAdId(Context context) {
        final JsonData adsConfig = loadAdsConfig(context);
        if (adsConfig == null) {
            return "";
        }
        try {
            JSONArray arrBanner = new JSONArray(adsConfig.getString("banner", ""));
            return arrBanner.getString(new Random().nextInt(arrBanner.length()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Drops only the first matching occurrence of id from each of the full, banner and video
     * arrays. It then writes all three back and saves the object; other fields of the config are
     * kept as they were.
     */
    public static void removeAdId(Context context, String id) {
        try {
            final JsonData data = loadAdsConfig(context);
            final JSONObject dataJson = data.toJSONObject();
            final JSONArray banners = new JSONArray(dataJson.optString("banner", "[]"));
            final JSONArray video = new JSONArray(dataJson.optString("video", "[]"));
            final JSONArray full = new JSONArray(dataJson.optString("full", "[]"));
            for (int i = 0; i < full.length(); i++) {
                if (full.getString(i).equals(id)) {
                    full.remove(i);
                    break;
                }
            }
            for (int i = 0; i < banners.length(); i++) {
                if (banners.getString(i).equals(id)) {
                    banners.remove(i);
                    break;
                }
            }
            for (int i = 0; i < video.length(); i++) {
                if (video.getString(i).equals(id)) {
                    video.remove(i);
                    break;
                }
            }
            dataJson.put("full", full);
            dataJson.put("video", video);
            dataJson.put("banner", banners);
            saveAdsConfig(context, dataJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveAdsConfig(Context context, String data) {
        PreferenceHelper.saveString("KEY_ADS", data, context);
    }

    public static String getPushId(Context context) {
        return PreferenceHelper.getStringOrDefault("push_id", context, "YOUR_PUSH_APP_ID");
    }

    public static String getPushAuth(Context context) {
        return PreferenceHelper.getStringOrDefault("push_auth", context, "YOUR_PUSH_AUTH_KEY");
    }

    /**
     * Returns null only on a JSONException from parsing; both getters treat that as having no
     * config.
     */
    private static JsonData loadAdsConfig(Context context) {
        try {
            return JsonParser.parse(PreferenceHelper.getString("KEY_ADS", context));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
