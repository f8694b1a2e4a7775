/*
 * Declares the two callback contracts of the ads code: AdsListener receives load, close and error
 * outcomes, each as a code string and, for most, an ad id, while ReloadListener signals a reload.
 */
package com.ads.manager;

public class AdsCallbacks {
    public interface AdsListener {
        void onAdLoaded(String code, String id);

        void onAdClosed(String code, String id);

        void onAdUnavailable(String code, String id);

        void onIdBlocked(String code, String id);

        void onIdInvalid(String code, String id);

        void onOtherError(String code, String id);

        void onIdEmpty(String code);

        void onConnectError(String code);

        void onAppBlocked(String code);
    }

    public interface ReloadListener {
        void onReload();
    }
}
