/*
 * An abstract base that command handlers can extend; it adds nothing to CommandHandler.
 */
package app.ads.core;

public abstract class AbstractCommandHandler implements CommandHandler {
}
