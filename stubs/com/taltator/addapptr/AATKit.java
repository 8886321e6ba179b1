// Stand-in for the AATKit mediation SDK's AATKit class (its Consent values).
package com.taltator.addapptr;

public class AATKit {
    public enum Consent {
        WITHHELD
    }
}
