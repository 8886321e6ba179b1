package app.dortenex;

/**
 * Kind of a saved stop row; the code is stored in the row's type column.
 */
public enum StopType {
    BUS_STOP_FAV("bsf"),
    BUS_STOP_RECENT("bsr"),
    BUS_STOP_SEARCH("bss"),
    TUBE_STOP_FAV("tsf"),
    TUBE_STOP_RECENT("tsr"),
    TUBE_STOP_RECENT_SEARCHED("tss");

    private final String code;

    StopType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
