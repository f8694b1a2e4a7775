/* Stand-in for the ad network's SDK class of this name: just enough for AdsManager to run; no ad service. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean started;

    public static void initialize(Context context) {
        started = true;
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    /** Why a load of this placement fails, or null when it loads: the property fan.error.<placementId> makes it fail. */
    static String loadError(String placementId) {
        return started ? System.getProperty("fan.error." + placementId) : "The ad network is not initialized";
    }
}
