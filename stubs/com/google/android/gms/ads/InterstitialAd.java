// Stand-in for Google Mobile Ads' interstitial: no ad service runs here. Every load fills later on
// the main looper; show() uses the ad up and reports it closed at once, as if the user shut it.
// It logs each load and show under the tag "GoogleAds".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading, loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("GoogleAds", "load " + adUnitId);
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            loaded = true;
            adListener.onAdLoaded();
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d("GoogleAds", "show " + adUnitId);
        loaded = false;
        mainHandler.post(() -> adListener.onAdClosed());
    }
}
