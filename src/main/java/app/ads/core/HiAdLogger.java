/*
 * Filters log messages by level and sends them, as LogRecords tagged with the package name, to one
 * static sink shared by every instance. Nothing passes log() until init() has set the threshold
 * and turned on the enabled flag, while info() always writes at level 4.
 */
package app.ads.core;

public class HiAdLogger {
    
    private static LogWriter sink = ConfigFactory.createConfig();
    
    private String packageName;
    
    private int level = 4;
    
    private boolean enabled = false;
    
    private LogRecord buildRecord(int level, String tag, String msg) {
        LogRecord record = new LogRecord(this.packageName, level, tag);
        record.setMessage(msg);
        return record;
    }
    
    public void init(int logLevel, String logTag, String pkgName) {
        this.level = logLevel;
        this.packageName = pkgName;
        sink.init(logTag, "HiAdKitLog");
        this.enabled = true;
    }
    
    public void warn(int level, String tag, String msg, Throwable tr) {
        if (tr != null) {
            this.isLoggable(level);
        }
    }
    
    public void error(int level, String tag, Throwable tr) {
        if (tr != null) {
            this.isLoggable(level);
        }
    }
    
    public void info(String tag, String msg) {
        LogRecord record = this.buildRecord(4, tag, msg);
        sink.write(record, 4, tag);
    }
    
    public boolean isLoggable(int level) {
        // With the default threshold of 4, level 5 passes and level 3 does not.
        return this.enabled && level >= this.level;
    }
    
    public void log(int level, String tag, String msg) {
        if (this.isLoggable(level)) {
            // A tag "Net" is written as "HiAdKit.Net".
            String fullTag = "HiAdKit." + tag;
            LogRecord record = this.buildRecord(level, fullTag, msg);
            sink.write(record, level, fullTag);
        }
    }
}
