// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): a network with no fill. A load
// fails through its listener, showAd reports the ad not displayed, and each call is logged.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    private static final String TAG = "StartAppAd";

    public StartAppAd(Context context) {
    }

    public void disableSplash() {
        Log.i(TAG, "disableSplash");
    }

    public void loadAd() {
        Log.i(TAG, "loadAd");
    }

    public void loadAd(AdEventListener listener) {
        Log.i(TAG, "loadAd");
        // Fails at once, unlike StartApp, which loads over the network and calls back later.
        listener.onFailedToReceiveAd(this);
    }

    public void showAd(AdDisplayListener listener) {
        Log.i(TAG, "showAd");
        listener.adNotDisplayed(this);
    }

    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
    }
}
