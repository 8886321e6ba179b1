// Stand-in for the Huawei PPS kit's anonymous key info handler (handlers.KeyInfoHandler): no key is held here.
package com.huawei.openalliance.ad.ppskit.handlers;

import android.content.Context;

import app.ads.core.Expirable;

public class KeyInfoHandler implements Expirable {
    private long expireTime;

    public static Expirable getKeyInfo(Context context) {
        return new KeyInfoHandler();
    }

    @Override public boolean isExpired() { return System.currentTimeMillis() > expireTime; }
    @Override public long getExpireTime() { return expireTime; }
    @Override public void setExpireTime(long expireTime) { this.expireTime = expireTime; }
    @Override public String getKey() { return ""; }
}
