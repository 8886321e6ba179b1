/*
 * Marker type for ad services; declares no methods itself.
 */
package app.ads.core;


public interface AdService {
}
