// Stand-in for Google Mobile Ads' OnInitializationCompleteListener: told when MobileAds.initialize is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete();
}
