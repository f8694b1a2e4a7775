/* Stand-in for the ad network's SDK class of this name: just enough for AdsManager to run; no ad service. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        String error = AudienceNetworkAds.loadError(placementId);
        if (error != null) {
            listener.onError(this, new AdError(error));
        } else {
            listener.onAdLoaded(this);
            listener.onLoggingImpression(this);
        }
    }

    public void destroy() {
    }
}
