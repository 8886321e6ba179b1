/*
 * Groups four color resource ids as shared int constants in one final class.
 */
package app.resourceids;

/**
 * Color resource ids.
 */
public final class ColorIds {
    public static final int firstColorId       = 0x7f0600fe;
    public static final int secondColorId      = 0x7f0600ff;
    public static final int thirdColorId       = 0x7f060100;
    public static final int fourthColorId      = 0x7f060101;
}
