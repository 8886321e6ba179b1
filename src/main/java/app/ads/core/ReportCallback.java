/*
 * Notified when a report starts, succeeds or fails.
 */
package app.ads.core;

public interface ReportCallback {
  void onStart();

  void onSuccess();

  void onFailure();
}
