// Stand-in for the Facebook Audience Network ad SDK (an ad service, not rebuilt): a network with
// no fill. A load fails through the listener, no ad is ever loaded, and each call is logged.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {
    private static final String TAG = "InterstitialAd";
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
        Log.i(TAG, "create " + placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd " + placementId);
        if (listener != null) {
            // Fails at once inside loadAd, so isAdLoaded never turns true; the real SDK reports
            // results later, asynchronously.
            listener.onError(this, new AdError("No fill"));
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        Log.i(TAG, "show " + placementId);
        return false;
    }
}
