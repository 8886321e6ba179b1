/*
 * Predicate that decides whether a given i_2 ad object is accepted.
 */
package ad.callback;

public interface AdFilter {
    boolean isAccepted(com.huawei.openalliance.ad.inter.data.i_2 ad);
}
