// Stand-in for the AATKit mediation SDK's ad network list.
package com.taltator.addapptr;

public enum AdNetwork {
    INNERACTIVE
}
