// Stand-in for Google Mobile Ads' AdListener: the events of a banner or AdLoader (here only failures to load).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
