/*
 * Ad handler that receives ad messages and a finish signal.
 */
package app.ads.core;

public interface AdHandler2 extends AdHandler {
    void onAdMessage(AdMessage message);

    void onFinish();
}
