/*
 * Creates a LogWriter from ConfigManager with a file writer attached.
 */
package app.ads.core;

public class ConfigFactory {
    static LogWriter createConfig() {
        LogWriter writer = ConfigManager.newWriter();
        writer.addWriter(FileLogWriter.create());
        return writer;
    }
}
