/*
 * Single hook that records a duration together with an event type.
 */
package app.ads.core;

public interface StatsRecorder {
    void record(long duration, int eventType);
}
