/*
 * Marker type for ad handlers; declares no methods itself.
 */
package app.ads.core;


public interface AdHandler {
}
