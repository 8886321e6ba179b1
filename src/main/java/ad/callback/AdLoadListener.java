/*
 * Adds an ad-loaded notification to the playback start, end and progress callbacks.
 */
package ad.callback;

public interface AdLoadListener extends PlayProgressListener {
    void onAdLoaded(com.huawei.openalliance.ad.inter.data.i_2 ad);
}
