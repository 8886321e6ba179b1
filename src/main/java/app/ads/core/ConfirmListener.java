/*
 * Marker type for confirm listeners; declares no methods itself.
 */
package app.ads.core;


public interface ConfirmListener {
}
