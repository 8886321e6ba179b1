// Stand-in for the Huawei PPS kit's media file bean of an ad's metadata (beans.metadata).
package com.huawei.openalliance.ad.ppskit.beans.metadata;

public class MediaFile {
    private String mime;

    public String k() { return mime; }
}
