/*
 * Two modes, OLD_TIMES and NEW_TIMES, carrying the fixed int values 0 and 1.
 */
package app.dortenex;

public enum TimesMode {
    OLD_TIMES(0), NEW_TIMES(1);

    private int value;

    TimesMode(int value){
        this.value=value;
    }
    public int getValue() {
        return this.value;
    }
}
