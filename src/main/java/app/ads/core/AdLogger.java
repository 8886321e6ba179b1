/*
 * Wraps the HMS KitLog in a lazily created singleton, creating a KitLog only when p finds its
 * class at construction time. init forwards level and tag to KitLog and records them here; info
 * and logFormatted write through KitLog and do nothing when it is absent.
 */
package app.ads.core;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.support.log.KitLog;

import java.util.Locale;

public class AdLogger {

    private static final byte[] LOCK = new byte[0];
    private static boolean hasKitLog = false;
    private static volatile AdLogger instance;
    private static String kitLogClassName = "com.huawei.hms.support.log.KitLog";
    private boolean initialized = false;
    private int logLevel = Log.INFO;
    private KitLog kitLog;

    private AdLogger() {
        hasKitLog = com.huawei.openalliance.ad.ppskit.utils.h1_2.p(kitLogClassName);
        if (hasKitLog) {
            kitLog = new KitLog();
        }
    }

    public static AdLogger getInstance() {
        if (null == instance) {
            // Double-checked locking on LOCK; because instance is volatile, another thread never
            // sees a partly built logger.
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new AdLogger();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 KitLog
     */
    public void init(Context context, int level, String tag) {
        if (kitLog != null) {
            // Hands KitLog the application context, not the caller's context, which may be an
            // Activity.
            kitLog.init(context.getApplicationContext(), level, tag);
        }
        this.logLevel = level;
        this.initialized = true;
    }

    /**
     * info
     *
     * @param tag    标记
     * @param msg    内容
     */
    public void info(String tag, String msg) {
        if (kitLog != null) {
            kitLog.i(tag, msg);
        }
    }

    /**
     * logFormatted
     *
     * @param tag    标记
     * @param format 格式化数据
     * @param params 参数
     */
    public void logFormatted(final String tag, final String format,
                             final Object... params) {
        // Checks kitLog before formatting, so no string is built when logging is unavailable;
        // Locale.ENGLISH keeps number formatting independent of the device locale.
        if (kitLog != null) {
            info(tag, String.format(Locale.ENGLISH, format, params));
        }
    }
}
