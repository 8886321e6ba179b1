// Stand-in for the AATKit mediation SDK's banner size.
package com.taltator.addapptr;

public class BannerSize {
}
