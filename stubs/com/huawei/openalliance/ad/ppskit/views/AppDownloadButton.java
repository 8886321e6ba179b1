// Stand-in for the Huawei PPS kit's app download button view (views.AppDownloadButton).
package com.huawei.openalliance.ad.ppskit.views;

import android.content.Context;
import android.widget.Button;

public class AppDownloadButton extends Button {
    public AppDownloadButton(Context context) {
        super(context);
    }
}
