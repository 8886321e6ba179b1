// Stand-in for the Inneractive ad SDK's mediation names.
package com.inneractive.api.ads.sdk;

public enum InneractiveMediationName {
    OTHER
}
