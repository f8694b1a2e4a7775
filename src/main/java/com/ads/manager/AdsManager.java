/*
 * Drives banner and interstitial ads through the Audience Network SDK, using ad unit ids taken
 * from AdsConfig. Each public load first requests the remote config, then picks an id, checks that
 * it contains an underscore, and loads the ad. Load errors are classified by their message text in
 * handleLoadError. For a blocked or invalid id, the id is removed locally, reported to the server,
 * and the load is retried with a newly picked id, so retries work through the stored list. The one
 * interstitialAd field is shared state: fetchInterstitial must have loaded it before
 * showInterstitial has any effect.
 */
package com.ads.manager;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.ads.manager.facebook.network.ApiRequest;
import com.common.core.listener.ApiCallback;
import com.common.core.model.JsonData;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class AdsManager {
    private Context context;
    private InterstitialAd interstitialAd;
    /**
     * Created lazily; the context passed on the first getInstance call is the one every later
     * caller gets.
     */
    private static AdsManager instance;

    /**
     * Public, so instances apart from the shared one can be built; each has its own interstitialAd
     * field.
     */
    public AdsManager(Context context) {
        this.context = context;
    }

    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Sends the config request; the listener decides what happens next, as in loadBanner and
     * fetchInterstitial.
     */
    private void requestConfig(ApiCallback listener) {
        new ApiRequest(listener, 0, this.context).execute();
    }

    /**
     * The result goes to a plain ApiCallback and is not acted on.
     */
    private void reportError(String message) {
        ApiRequest apiRequest = new ApiRequest(new ApiCallback(), 2, this.context);
        apiRequest.addParam("message", message);
        apiRequest.execute();
    }

    /**
     * Removes the id from the stored config first, then calls listener.onSuccess synchronously
     * before the server report is sent. The caller's retry therefore runs at once against the
     * shortened local list rather than waiting for the network.
     */
    private void reportAdId(String adId, ApiCallback listener) {
        AdsConfig.removeAdId(this.context, adId);
        listener.onSuccess(1, 1, "OK");
        ApiRequest apiRequest = new ApiRequest(new ApiCallback(), 1, this.context);
        JsonData param = new JsonData();
        param.put("adsid", adId);
        apiRequest.addJsonParam("parram", param);
        apiRequest.execute();
    }


    /**
     * Maps an SDK error message to a listener callback by substring, testing in order so the first
     * match wins. Only the blocked and invalid-id branches call reloadListener. No-fill, frequency
     * and other errors just notify, and an "Application" message reports the whole app instead.
     * Example: "Invalid placement_id: x" fails the first four tests and lands in the fifth branch.
     */
    private void handleLoadError(final String id, final String error, AdsCallbacks.AdsListener listener,
                                 final AdsCallbacks.ReloadListener reloadListener) {
        if (error.contains("No fill")) {
            Log.d("FbAds", "Id No fill");
            listener.onAdUnavailable("ADS_NO_FILL", id);
        } else if (error.contains("loaded too frequently")) {
            Log.d("FbAds", "Acc load Ads qua nhieu lan");
            listener.onAdUnavailable("ADS_FREQUENTLY", id);
        } else if (error.contains("Placement is blocked") || error.contains("Placement is disabled")) {
            // The listener is notified before onReload, because onReload can synchronously start
            // the next load and fire further callbacks.
            listener.onIdBlocked("ADS_BLOCK_ID", id);
            Log.d("FbAds", "Id bị block->xóa đi load lại id khác");
            reloadListener.onReload();
            reportError("Block ID: " + id);
        } else if (error.contains("The display format in the ad request does not match")) {
            listener.onIdInvalid("ID_ADS_INVALID", id);
            Log.d("FbAds", "Id không đúng địn dạng->xóa đi load lại id khác");
            reportError("ID sai: " + id);
            reloadListener.onReload();
        } else if (error.contains("Invalid placement_id")) {
            listener.onIdInvalid("ID_ADS_INVALID", id);
            Log.d("FbAds", "Id không đúng địn dạng->xóa đi load lại id khác");
            reportError("ID sai: " + id);
            reloadListener.onReload();
        } else if (error.contains("Application")) {
            reportError("Block APP");
            Log.d("FbAds", "App bị block->xóa app khỏi hệ thống");
            listener.onAppBlocked("ADS_BLOCK_APP");
            this.reportAppBlocked();
        } else {
            listener.onOtherError("Other " + error, id);
        }
    }

    /**
     * Static setup of the SDK; the result of isInAdsProcess is discarded.
     */
    public static void initialize(Context context) {
        AudienceNetworkAds.initialize(context);
        AudienceNetworkAds.isInAdsProcess(context);
    }

    /**
     * Picks a banner id, rejects empty or underscore-less ids, then adds a fresh AdView to the
     * container and starts loading. A bad-format id is removed and the method calls itself again.
     * With ids "a" and "b_c", it may drop "a" and then load "b_c". Once the list is used up, the
     * id is empty and the method stops with onIdEmpty.
     */
    private void showBannerAd(final ViewGroup container, final AdsCallbacks.AdsListener listener) {
        Log.d("Ads", "showAdsBanner: ");
        final String bannerId = AdsConfig.getBannerAdId(this.context);
        if (bannerId.isEmpty()) {
            Log.d("FbAds", "Id chưa được tạo");
            reportError("Chưa có Id Banner");
            listener.onIdEmpty("ID_ADS_EMPTY");
            return;
        }

        // Kiểm tra format id ads
        if (!bannerId.contains("_")) {

            Log.d("FbAds", "Id không đúng định dạng->xóa đi load lại id khác");
            listener.onIdInvalid("ID_ADS_INVALID", bannerId);
            reportError(bannerId + " Không đúng định dạng");
            reportAdId(bannerId, new ApiCallback() {
                @Override
                public void onSuccess(int id, Object data, String message) {
                    super.onSuccess(id, data, message);
                    Log.d("FbAds", "Xóa id và lấy lại id thành công->thực hiện show lại Ads");
                    showBannerAd(container, listener);
                }

                @Override
                public void onError(int id, String message) {
                    super.onError(id, message);
                    Log.d("FbAds", "Xóa id và lấy lại id lỗi: " + message);
                    listener.onConnectError("CONNECT_ERROR_SERVER");
                }

            });
            return;
        }

        // A new view is created on every call; the onReload path below removes and destroys the
        // failed one, so retries triggered there do not stack views in the container.
        AdView adView = new AdView(this.context, bannerId, AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                // Ads được click
                Log.d("Ads", "Click quảng cáo: ");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("FbAds", "Show Ads!");
                listener.onAdLoaded("ADS_LOADED", bannerId);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("FbAds", "Load Ads lỗi: " + adError.getErrorMessage());
                handleLoadError(bannerId, adError.getErrorMessage(), listener, new AdsCallbacks.ReloadListener() {
                    @Override
                    public void onReload() {
                        container.removeView(adView);
                        adView.destroy();
                        //Lấy lại id
                        reportAdId(bannerId, new ApiCallback() {
                            @Override
                            public void onSuccess(int id, Object data, String message) {
                                super.onSuccess(id, data, message);
                                Log.d("FbAds", "Xóa id và lấy lại id thành công->thực hiện show lại Ads");
                                showBannerAd(container, listener);
                            }

                            @Override
                            public void onError(int id, String message) {
                                super.onError(id, message);
                                Log.d("FbAds", "Xóa id và lấy lại id lỗi: " + message);
                                listener.onConnectError("CONNECT_ERROR_SERVER");
                            }

                        });
                    }
                });
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //Ads được gọi
                Log.d("FbAds", "Ads được gọi");
            }
        });
        // The view is attached before loadAd, so it stays in the container while loading and after
        // any error that does not trigger a reload.
        container.addView(adView);
        adView.loadAd();
    }

    /**
     * Like showBannerAd, but for the interstitial. After the same id checks, it replaces the
     * shared interstitialAd and starts its load; showing is left to showInterstitial.
     */
    private void prepareInterstitial(final AdsCallbacks.AdsListener listener) {
        final String fullId = AdsConfig.getFullAdId(this.context);
        if (fullId.isEmpty()) {
            Log.d("FbAds", "Id chưa được tạo");
            reportError("Chưa có Id Full");
            listener.onIdEmpty("ID_ADS_EMPTY");
            return;
        }

        //Check format id ads
        if (!fullId.contains("_")) {

            Log.d("FbAds", "Id không đúng định dạng->xóa đi load lại id khác");
            listener.onIdInvalid("ID_ADS_INVALID", fullId);
            reportError(fullId + " Không đúng định dạng");
            reportAdId(fullId, new ApiCallback() {
                @Override
                public void onSuccess(int id, Object data, String message) {
                    super.onSuccess(id, data, message);
                    Log.d("FbAds", "Xóa id và lấy lại id thành công->thực hiện show lại Ads");
                    prepareInterstitial(listener);
                }

                @Override
                public void onError(int id, String message) {
                    super.onError(id, message);
                    Log.d("FbAds", "Xóa id và lấy lại id lỗi: " + message);
                    listener.onConnectError("CONNECT_ERROR_SERVER");
                }

            });
            return;
        }

        // Destroying before reassigning releases the old instance and its listener;
        // showInterstitial only ever sees the newest ad.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(context, fullId);

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("FbAds", "Load Ads lỗi: " + adError.getErrorMessage());
                handleLoadError(fullId, adError.getErrorMessage(), listener, new AdsCallbacks.ReloadListener() {
                    @Override
                    public void onReload() {
                        //Lấy lại id
                        reportAdId(fullId, new ApiCallback() {
                            @Override
                            public void onSuccess(int id, Object data, String message) {
                                super.onSuccess(id, data, message);
                                Log.d("FbAds", "Xóa id và lấy lại id thành công->thực hiện show lại Ads");
                                // Unlike the banner path, this retry goes through
                                // fetchInterstitial, so the remote config is requested again
                                // before the next id is picked.
                                fetchInterstitial(listener);
                            }

                            @Override
                            public void onError(int id, String message) {
                                super.onError(id, message);
                                Log.d("FbAds", "Xóa id và lấy lại id lỗi: " + message);
                                listener.onConnectError("CONNECT_ERROR_SERVER");
                            }

                        });
                    }
                });
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("FbAds", "Loaded Ads!");
                listener.onAdLoaded("ADS_LOADED", fullId);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("FbAds", "Click Ads");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //Ads được show lên màn hình
                Log.d("FbAds", "Ads được show lên màn hình");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                //Ads được gọi
                Log.d("FbAds", "Ads được gọi");

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.d("FbAds", "Load và hiện thị Ads thành công->Ads được đóng lại");
                // Closing is the only success signal here. Nothing in this listener reloads the
                // ad, so fetchInterstitial or loadInterstitialAd must run before the next show.
                listener.onAdClosed("ADS_SHOW_SUCCESS", fullId);
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        loadInterstitialAd();
    }

    /**
     * Does nothing unless an ad exists and has finished loading; callers get no signal when
     * nothing is shown.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Entry point for banners: the config request must succeed before an id is chosen. A failed
     * request goes to onConnectError, and no view is added.
     */
    public void loadBanner(final ViewGroup container, final AdsCallbacks.AdsListener listener) {
        requestConfig(new ApiCallback() {
            @Override
            public void onSuccess(int id, Object data, String message) {
                super.onSuccess(id, data, message);
                showBannerAd(container, listener);
            }

            @Override
            public void onError(int id, String message) {
                super.onError(id, message);
                listener.onConnectError("CONNECT_ERROR_SERVER");
            }

        });
    }

    /**
     * Interstitial counterpart of loadBanner; on success the ad is only loaded, not shown.
     */
    public void fetchInterstitial(final AdsCallbacks.AdsListener listener) {
        requestConfig(new ApiCallback() {
            @Override
            public void onSuccess(int id, Object data, String message) {
                super.onSuccess(id, data, message);
                prepareInterstitial(listener);
            }

            @Override
            public void onError(int id, String message) {
                super.onError(id, message);
                listener.onConnectError("CONNECT_ERROR_SERVER");
            }

        });
    }

    /**
     * Skips the call when no ad was prepared or one is already loaded, so repeated calls do not
     * restart a finished load.
     */
    public void loadInterstitialAd() {
        if (interstitialAd != null && !interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }
    }

    /**
     * Only onSuccess is overridden, to log the outcome.
     */
    public void reportAppBlocked() {
        new ApiRequest(new ApiCallback() {
            @Override
            public void onSuccess(int id, Object data, String message) {
                super.onSuccess(id, data, message);
                Log.d("FbAds", "Xóa app thành công khỏi hệ thống");
            }
        }, 3, this.context).execute();
    }
}
