/*
 * Adapts an Inneractive interstitial to the FullscreenAd contract. load checks GDPR consent,
 * creates and configures the interstitial, and starts an asynchronous request. The listener from
 * createListener reports that request's outcome, and showInternal and unloadInternal then act on
 * the same interstitial field. Of the SDK callbacks, only load success, load failure and click are
 * forwarded; the shown event is reported by showInternal instead.
 */
package com.taltator.addapptr.ad.fullscreens;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveActivityOrientationMode;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveFullscreenVideoConfig;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.inneractive.api.ads.sdk.InterstitialVideoSkipMode;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.ad.networkhelpers.InneractiveHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InneractiveFullscreen extends FullscreenAd {

	private InneractiveInterstitialView interstitial;

	@Override
	public boolean load(Activity activity, String placementID, BannerSize bannerSize, TargetingInformation targetingInformation) {
		super.load(activity, placementID, bannerSize, targetingInformation);
		// Loading is refused only when consent is required and withheld for this network; the
		// failure goes to the listener and false is returned, leaving interstitial unset.
		if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD) {
			notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
			return false;
		}
		// The shared ad manager is initialised on each load and torn down in unloadInternal.
		InneractiveHelper.initializeInneractiveAdManager(activity);
		interstitial = new InneractiveInterstitialView(activity, placementID);
		interstitial.setMediationName(InneractiveMediationName.OTHER);
		if (targetingInformation.hasKeywordTargeting()) {
			// Keywords are passed only when targeting has any, as one string built with a comma
			// separator.
			interstitial.setKeywords(targetingInformation.getValuesAsString(","));
		}
		interstitial.setInterstitialAdListener(createListener());
		// Video interstitials may be skipped at once and follow the user's orientation setting.
		InneractiveFullscreenVideoConfig inneractiveFullscreenVideoConfig = new InneractiveFullscreenVideoConfig();
		inneractiveFullscreenVideoConfig.setSkipMode(InterstitialVideoSkipMode.Immediately);
		inneractiveFullscreenVideoConfig.setActivityOrientationMode(InneractiveActivityOrientationMode.FULL_USER);
		interstitial.setVideoConfig(inneractiveFullscreenVideoConfig);
		interstitial.loadAd();
		// True means the request was started, not that an ad loaded; the result comes later
		// through the listener.
		return true;
	}

	private InneractiveInterstitialView.InneractiveInterstitialAdListener createListener() {
		return new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
			@Override
			public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
				notifyListenerThatAdWasLoaded();
			}

			@Override
			public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
				notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
			}

			@Override
			public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {

			}

			@Override
			public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {

			}

			@Override
			public void inneractiveAdWillOpenExternalApp(InneractiveAdView adView) {

			}

			@Override
			public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

			}

			@Override
			public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {
				notifyListenerThatAdWasClicked();
			}

			@Override
			public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {

			}
		};
	}

	@Override
	public boolean showInternal() {
		// Returns true only when the ad is ready and the SDK reports it shown, in which case the
		// listener is told; otherwise nothing is notified.
		if (interstitial.isReady()) {
			if (interstitial.showAd()) {
				notifyListenerThatAdIsShown();
				return true;
			}
		}
		return false;
	}

	@Override
	public void unloadInternal() {
		// The null check lets unload run after a load that stopped at the consent check or after
		// an earlier unload; nulling the field keeps the view and manager from being destroyed
		// twice.
		if (interstitial != null) {
			interstitial.destroy();
			interstitial = null;
			InneractiveHelper.destroyInneractiveAdManager();
		}
	}


}
