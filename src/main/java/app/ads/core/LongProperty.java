/*
 * Read and write accessor pair for a single long value.
 */
package app.ads.core;

public interface LongProperty {
    long getValue();
    void setValue(long val);
}
