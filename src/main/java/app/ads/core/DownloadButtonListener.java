/*
 * Callback told which AppDownloadButton's download was started or paused.
 */
package app.ads.core;

import com.huawei.openalliance.ad.ppskit.views.AppDownloadButton;

public interface DownloadButtonListener {

    void onDownloadStart(AppDownloadButton btn);

    void onDownloadPause(AppDownloadButton btn);
}
