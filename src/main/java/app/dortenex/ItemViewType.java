package app.dortenex;

/**
 * Row types of the lists that mix data rows with an ad row.
 */
public enum ItemViewType {
    LIST_ITEM(0), AD_VIEW(1);

    private final int value;

    ItemViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
