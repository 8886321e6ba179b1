/*
 * Groups four layout resource ids as shared int constants in one final class.
 */
package app.resourceids;

/**
 * Layout resource ids.
 */
public final class LayoutIds {
    public static final int firstLayoutId      = 0x7f0d00db;
    public static final int secondLayoutId     = 0x7f0d00dc;
    public static final int thirdLayoutId      = 0x7f0d00dd;
    public static final int fourthLayoutId     = 0x7f0d00f0;
}
