package app.resourceids;

/**
 * String resource ids.
 */
public final class StringIds {
    /**
     * This literal id must stay equal to the packaged string resource.
     */
    public static final int firstStringId      = 0x7f120002;
}
