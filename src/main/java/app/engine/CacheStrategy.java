package app.engine;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/** Disk-cache choices of the app's image loads (the images are app resources). */
public final class CacheStrategy {

    public static final DiskCacheStrategy NONE = DiskCacheStrategy.NONE;
    public static final DiskCacheStrategy defaultDiskCache = DiskCacheStrategy.NONE;

    private CacheStrategy() {
    }
}
