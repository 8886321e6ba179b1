/*
 * Marker type for command handlers; declares no methods itself.
 */
package app.ads.core;


public interface CommandHandler {
}
