/*
 * Abstract WindowStyler with no members of its own; concrete subclasses implement what the
 * interface declares.
 */
package app.ads.core;

public abstract class StubWindowCallback implements WindowStyler {
}
