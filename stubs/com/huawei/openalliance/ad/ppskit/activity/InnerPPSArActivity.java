// Stand-in for the Huawei PPS kit's ad activity InnerPPSArActivity (activity); shows nothing.
package com.huawei.openalliance.ad.ppskit.activity;

import android.app.Activity;

public class InnerPPSArActivity extends Activity {
}
