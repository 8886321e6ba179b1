// Stand-in for the Huawei PPS kit utility WindowStyle (window style).
package com.huawei.openalliance.ad.ppskit.utils;

public class WindowStyle {
}
