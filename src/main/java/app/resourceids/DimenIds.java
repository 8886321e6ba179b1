package app.resourceids;

/**
 * Dimension resource ids.
 */
public final class DimenIds {
    /**
     * This literal id must stay equal to the packaged resource id.
     */
    public static final int firstDimenId       = 0x7f070194;
}
