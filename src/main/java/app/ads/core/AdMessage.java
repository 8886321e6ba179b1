package app.ads.core;

/** A message to an ad handler. */
public class AdMessage {
}
