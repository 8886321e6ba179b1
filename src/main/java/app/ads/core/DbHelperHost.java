/*
 * Marker type for database helper hosts; declares no methods itself.
 */
package app.ads.core;


public interface DbHelperHost {
}
