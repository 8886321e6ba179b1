/*
 * BaseHandler subclass whose isSupported returns true without checking anything.
 */
package app.ads.core;

/** Handles image ads. */
public class ImageAdHandler extends BaseHandler {
    public static boolean isSupported() {
        return true;
    }
}
