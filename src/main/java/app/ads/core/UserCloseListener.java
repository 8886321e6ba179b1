/*
 * Two per-slot hooks: report a user close and record a daily show.
 */
package app.ads.core;

public interface UserCloseListener {
    void reportUserClose(String slotId);

    void recordDailyShow(String slotId);
}
