// Stand-in for Audience Network's interstitial: no ad service runs here. Every load fills later on
// the main looper; show() uses the ad up and reports it displayed and dismissed at once, as if the
// user shut it; destroy() drops what is still due. It logs each load and show under the tag
// "AudienceNetwork".
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        Log.d("AudienceNetwork", "load " + placementId);
        mainHandler.post(() -> {
            loaded = true;
            adListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        loaded = false;
    }

    public void show() {
        Log.d("AudienceNetwork", "show " + placementId);
        loaded = false;
        mainHandler.post(() -> {
            adListener.onInterstitialDisplayed(this);
            adListener.onInterstitialDismissed(this);
        });
    }
}
