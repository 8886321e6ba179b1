// Stand-in for the Huawei PPS kit's API ad data bean (beans.apidesign.ApiAdData).
package com.huawei.openalliance.ad.ppskit.beans.apidesign;

public class ApiAdData {
}
