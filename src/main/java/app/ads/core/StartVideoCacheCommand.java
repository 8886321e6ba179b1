/*
 * Handles "startVideoCache" by reading a scene id from the data and starting a video cache for it.
 */
package app.ads.core;

import android.content.Context;

import com.huawei.android.hms.ppskit.a_2;
import com.huawei.openalliance.ad.ppskit.utils.s1_2;

public class StartVideoCacheCommand extends BaseCommand {
    public StartVideoCacheCommand() {
        super("startVideoCache");
    }

    @Override // app.ads.core.BaseCommand
    public void execute(Context arg, String event, String adId, String data, a_2 cb) {
        Integer sceneId = s1_2.t(data);
        String str = "startCache:" + sceneId;
        AppLog.info("CmdStartVideoCache", str);
        // When no scene id is found, only the log line is written; in both cases cb is never
        // called here.
        if (sceneId != null) {
            VideoCacheManager.startCache(arg, event, sceneId);
        }
    }
}
