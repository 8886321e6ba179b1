// Stand-in for the AATKit mediation SDK's full-screen ad base class: keeps the ad's state and logs each notification.
package com.taltator.addapptr.ad;

import android.app.Activity;
import android.util.Log;

import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.module.TargetingInformation;

public abstract class FullscreenAd {
    private static final String TAG = "FullscreenAd";
    private boolean loaded;

    public boolean load(Activity activity, String placementId, BannerSize bannerSize,
            TargetingInformation targetingInformation) {
        loaded = false;
        return true;
    }

    public abstract boolean showInternal();

    public abstract void unloadInternal();

    protected void notifyListenerThatAdFailedToLoad(String reason) {
        loaded = false;
        Log.i(TAG, getClass().getSimpleName() + " failed to load: " + reason);
    }

    protected void notifyListenerThatAdWasLoaded() {
        loaded = true;
        Log.i(TAG, getClass().getSimpleName() + " loaded");
    }

    protected void notifyListenerThatAdWasClicked() {
        Log.i(TAG, getClass().getSimpleName() + " clicked");
    }

    protected void notifyListenerThatAdIsShown() {
        Log.i(TAG, getClass().getSimpleName() + " shown");
    }
}
