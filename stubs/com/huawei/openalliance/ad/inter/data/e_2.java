// Stand-in for the Huawei ad kit's ad data type e_2 (com.huawei.openalliance.ad.inter.data).
package com.huawei.openalliance.ad.inter.data;

public class e_2 {
}
