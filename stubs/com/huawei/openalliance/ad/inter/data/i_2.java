// Stand-in for the Huawei ad kit's ad data type i_2 (com.huawei.openalliance.ad.inter.data).
package com.huawei.openalliance.ad.inter.data;

public class i_2 {
}
