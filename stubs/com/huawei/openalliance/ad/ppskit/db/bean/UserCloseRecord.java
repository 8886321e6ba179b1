// Stand-in for the Huawei PPS kit's user-close record bean (db.bean.UserCloseRecord).
package com.huawei.openalliance.ad.ppskit.db.bean;

public class UserCloseRecord {
    private long closeTime;
    private String closeDate;
    private String slotId;

    public void C(long closeTime) { this.closeTime = closeTime; }
    public void D(String closeDate) { this.closeDate = closeDate; }
    public void E(String slotId) { this.slotId = slotId; }
    public long getCloseTime() { return closeTime; }
    public String getSlotId() { return slotId; }
}
