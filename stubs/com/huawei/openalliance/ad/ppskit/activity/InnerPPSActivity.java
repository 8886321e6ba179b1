// Stand-in for the Huawei PPS kit's ad activity InnerPPSActivity (activity); shows nothing.
package com.huawei.openalliance.ad.ppskit.activity;

import android.app.Activity;

public class InnerPPSActivity extends Activity {
}
