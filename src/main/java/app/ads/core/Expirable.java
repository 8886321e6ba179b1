/*
 * Contract for keyed items that hold an expiry time and can report whether it has passed.
 */
package app.ads.core;

public interface Expirable {
    boolean isExpired();

    long getExpireTime();

    void setExpireTime(long expireTime);

    String getKey();
}
