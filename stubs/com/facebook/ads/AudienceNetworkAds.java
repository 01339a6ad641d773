// Stand-in for the Facebook Audience Network ad SDK (an ad service, not rebuilt): logs the call.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
        // Only logs, unlike the SDK, which starts its initialization here.
        Log.i("AudienceNetworkAds", "initialize");
    }
}
