// Stand-in for Google Mobile Ads' AdLoadCallback: the answer to a full-screen ad load (here always "no fill").
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
