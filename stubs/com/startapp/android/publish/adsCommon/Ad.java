// Stand-in for the StartApp ad SDK (an ad service, not rebuilt): an ad.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
