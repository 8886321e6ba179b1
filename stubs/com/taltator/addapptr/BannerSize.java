// Stand-in for the AATKit mediation SDK's banner sizes.
package com.taltator.addapptr;

public enum BannerSize {
    Banner320x53
}
