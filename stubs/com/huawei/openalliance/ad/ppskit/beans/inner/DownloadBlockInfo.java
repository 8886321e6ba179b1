// Stand-in for the Huawei PPS kit's download block info bean (beans.inner.DownloadBlockInfo).
package com.huawei.openalliance.ad.ppskit.beans.inner;

public class DownloadBlockInfo {
}
