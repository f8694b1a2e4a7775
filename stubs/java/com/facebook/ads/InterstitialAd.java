/* Stand-in for the ad network's SDK class of this name: just enough for AdsManager to run; no ad service. */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        String error = AudienceNetworkAds.loadError(placementId);
        loaded = error == null;
        if (loaded) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, new AdError(error));
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Shows the ad; the viewer closes it at once. */
    public void show() {
        loaded = false;
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }

    public void destroy() {
    }
}
