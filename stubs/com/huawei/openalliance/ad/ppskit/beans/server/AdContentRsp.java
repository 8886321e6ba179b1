// Stand-in for the Huawei PPS kit's ad server response bean (beans.server.AdContentRsp).
package com.huawei.openalliance.ad.ppskit.beans.server;

public class AdContentRsp {
}
