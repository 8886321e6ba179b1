// Stand-in for the Inneractive ad SDK's ad view.
package com.inneractive.api.ads.sdk;

public class InneractiveAdView {
}
