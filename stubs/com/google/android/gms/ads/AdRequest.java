// Stand-in for Google Mobile Ads' AdRequest: an ad request (nothing is ever sent).
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
