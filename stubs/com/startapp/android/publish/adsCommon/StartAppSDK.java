// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): logs the call.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
        // Only logs; the real SDK initializes itself here.
        Log.i("StartAppSDK", "init " + appId + " returnAds=" + returnAdsEnabled);
    }
}
