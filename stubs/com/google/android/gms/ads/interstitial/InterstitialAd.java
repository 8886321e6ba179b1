// Stand-in for Google Mobile Ads' InterstitialAd: loads nothing and reports "no fill" to the load callback.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NoFill;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        NoFill.report(callback::onAdFailedToLoad);
    }
}
