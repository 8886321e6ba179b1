/*
 * BaseHandler subclass whose isSupported returns true without checking anything.
 */
package app.ads.core;

/** Handles video ads. */
public class VideoAdHandler extends BaseHandler {
    public static boolean isSupported() {
        return true;
    }
}
