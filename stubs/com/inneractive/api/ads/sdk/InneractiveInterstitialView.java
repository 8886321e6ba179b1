// Stand-in for the Inneractive ad SDK's interstitial view: it never has an ad, so a load reports no fill.
package com.inneractive.api.ads.sdk;

import android.app.Activity;

public class InneractiveInterstitialView {
    private InneractiveInterstitialAdListener listener;

    public InneractiveInterstitialView(Activity activity, String spotId) {
    }

    public void setMediationName(InneractiveMediationName name) {
    }

    public void setKeywords(String keywords) {
    }

    public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setVideoConfig(InneractiveFullscreenVideoConfig config) {
    }

    /**
     * The no-fill callback runs synchronously on the caller's thread before loadAd returns, and
     * with no listener set nothing happens. The real SDK requests an ad over the network and
     * reports the result later.
     */
    public void loadAd() {
        if (listener != null) {
            listener.inneractiveInterstitialFailed(this, InneractiveErrorCode.NO_FILL);
        }
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    public void destroy() {
        listener = null;
    }

    public interface InneractiveInterstitialAdListener {
        void inneractiveInterstitialLoaded(InneractiveInterstitialView view);
        void inneractiveInterstitialFailed(InneractiveInterstitialView view, InneractiveErrorCode errorCode);
        void inneractiveInterstitialShown(InneractiveInterstitialView view);
        void inneractiveInterstitialDismissed(InneractiveInterstitialView view);
        void inneractiveAdWillOpenExternalApp(InneractiveAdView adView);
        void inneractiveInternalBrowserDismissed(InneractiveAdView adView);
        void inneractiveInterstitialClicked(InneractiveInterstitialView view);
        void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView view);
    }
}
