// Stand-in for the Inneractive ad SDK's error codes.
package com.inneractive.api.ads.sdk;

public enum InneractiveErrorCode {
    NO_FILL
}
