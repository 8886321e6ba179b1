// Stand-in for the Huawei ad kit's ad data type AdContentData (com.huawei.openalliance.ad.inter.data).
package com.huawei.openalliance.ad.inter.data;

public class AdContentData {
}
