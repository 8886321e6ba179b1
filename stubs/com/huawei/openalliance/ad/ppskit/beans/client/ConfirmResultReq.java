// Stand-in for the Huawei PPS kit's confirm-result request bean (beans.client.ConfirmResultReq).
package com.huawei.openalliance.ad.ppskit.beans.client;

public class ConfirmResultReq {
}
