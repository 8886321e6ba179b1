/*
 * Empty class with no fields or methods of its own.
 */
package app.ads.core;

public class Placeholder {
}
