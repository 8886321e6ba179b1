/*
 * Marker type for web interfaces; declares no methods itself.
 */
package app.ads.core;


public interface BaseWebInterface {
}
