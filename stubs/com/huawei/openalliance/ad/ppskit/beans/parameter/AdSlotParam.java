// Stand-in for the Huawei PPS kit's ad slot request parameters (beans.parameter.AdSlotParam).
package com.huawei.openalliance.ad.ppskit.beans.parameter;

import java.util.List;

public class AdSlotParam {
    private List<String> slotIds;
    private int adType;
    private int orientation;
    private int compatMode;
    private String oaid;
    private Boolean trackLimited;
    private int deviceType;

    public void w(String oaid) { this.oaid = oaid; }
    public void x(Boolean trackLimited) { this.trackLimited = trackLimited; }
    public int getAdType() { return adType; }
    public void setAdType(int adType) { this.adType = adType; }
    public void setCompatMode(int compatMode) { this.compatMode = compatMode; }
    public List<String> getSlotIds() { return slotIds; }
    public int getOrientation() { return orientation; }
    public int q() { return deviceType; }
}
