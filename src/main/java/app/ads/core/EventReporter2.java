package app.ads.core;

/**
 * An event's reporter hooks. The event type and the start time of a caller's event go by three
 * names each (getEventType / getType / getCount and getStartTime / getLongValue / getCountByKey);
 * a reporter overrides one of them and the others lead to it.
 */
public interface EventReporter2 {
    void onStart(String callerPkg);

    void onCancel(String callerPkg);

    void onFinish(String callerPkg);

    default int getEventType() {
        return getType();
    }

    default int getType() {
        return getCount();
    }

    default int getCount() {
        return 0;
    }

    default long getStartTime(String key) {
        return getLongValue(key);
    }

    default long getLongValue(String key) {
        return getCountByKey(key);
    }

    default long getCountByKey(String key) {
        return 0L;
    }
}
