package app.dortenex;

/**
 * Which end of a journey (or which saved place) a picked location is for; the value doubles as a
 * request code.
 */
public enum TripEndpoint {
    START(1), END(2), BOTH(3), HOME(4), WORK(5);

    private final int value;

    TripEndpoint(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
