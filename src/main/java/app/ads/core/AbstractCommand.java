package app.ads.core;

import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.beans.metadata.DelayInfo;

/** Base of the ad request commands. */
public abstract class AbstractCommand extends BaseCommand {
    /** The name the request is logged under. */
    protected String requestName;

    public AbstractCommand(String commandName) {
        super(commandName);
        this.requestName = commandName;
    }

    /** Logs how long the request took from its creation and from the IPC start to now. */
    protected void recordDelay(DelayInfo delayInfo, long reqCreateTime, long ipcStartTime, String requestName) {
        long now = System.currentTimeMillis();
        AppLog.debug("AbstractCommand", requestName + " since create: " + (reqCreateTime > 0 ? now - reqCreateTime : -1)
                + " ms, since ipc start: " + (ipcStartTime > 0 ? now - ipcStartTime : -1) + " ms");
    }

    protected static void notifyResult(a_2 callback, String commandName, int code, String data) {
        sendResult(callback, commandName, code, data);
    }
}
