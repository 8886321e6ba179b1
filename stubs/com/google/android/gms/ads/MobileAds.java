// Stand-in for Google Mobile Ads' MobileAds: initialisation has nothing to start and completes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialized (no ads are served here)");
        if (listener != null) {
            listener.onInitializationComplete();
        }
    }
}
