/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package app.ads.core;

public interface SimpleCallback {

    void onCallback();
}
