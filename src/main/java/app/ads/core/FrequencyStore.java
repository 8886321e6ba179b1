/*
 * Getters and setters keyed by caller package or slot id. The per-slot show date and daily show
 * count are each written and read through their own separate calls.
 */
package app.ads.core;

/** Per-caller and per-slot frequency settings of the kit. */
public interface FrequencyStore {
    long getLastDisturbTime(String pkg);

    Long getLastRequestTime(String pkg);

    int getRequestIntervalMinutes(String pkg);

    int getRecentDays(String slotId);

    String getReduceDisturbRule(String slotId);

    void setDisturbTime(String key, long time);

    String getShowDate(String slotId);

    void setShowDate(String slotId, String date);

    void setDailyShowTimes(String slotId, int times);

    int getDailyShowTimes(String slotId);
}
