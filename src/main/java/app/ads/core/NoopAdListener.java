/*
 * Implements AdHandler2 with empty bodies, so ad messages and the finish signal are accepted and
 * dropped.
 */
package app.ads.core;

public class NoopAdListener implements AdHandler2 {
    @Override
    public void onAdMessage(AdMessage message) { }

    @Override
    public void onFinish() { }
}
