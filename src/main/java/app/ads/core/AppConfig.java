package app.ads.core;

/** The kit's app configuration. */
public class AppConfig {
}
