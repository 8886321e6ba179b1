// Stand-in for Google Mobile Ads' AdManagerAdViewOptions: options of Ad Manager views loaded by an AdLoader.
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    AdManagerAdViewOptions() {
    }

    public static final class Builder {
        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions();
        }
    }
}
