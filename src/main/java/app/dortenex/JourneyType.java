package app.dortenex;

/**
 * When a planned journey is timed: leave now, arrive by, or depart at.
 */
public enum JourneyType {
    NOW, ARRIVAL, DEPARTURE
}
