package app.ads.core;

/**
 * Declares no methods; implementing it only tags a type.
 */
public interface MarkerInterface2 {
	// Marker interface
}
