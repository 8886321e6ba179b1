// Stand-in for Google Mobile Ads' OnAdManagerAdViewLoadedListener: receives an Ad Manager view from an AdLoader.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
