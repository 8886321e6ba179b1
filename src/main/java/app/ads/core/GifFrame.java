/*
 * Holds one GIF frame's index, bitmap and delay.
 */
package app.ads.core;

import android.graphics.Bitmap;

/**
 * A decoded GIF frame with its index and delay.
 */
class GifFrame {

    int frameIndex;

    Bitmap bitmap;

    int delay;

    GifFrame() {
    }

    GifFrame(int frameIndex, Bitmap bitmap, int delay) {
        this.frameIndex = frameIndex;
        this.bitmap = bitmap;
        this.delay = delay;
    }

    /**
     * Copies only the index and delay; the copy's bitmap stays null, so it carries frame timing
     * without the image.
     */
    GifFrame copyMeta() {
        GifFrame meta = new GifFrame();
        meta.frameIndex = frameIndex;
        meta.delay = delay;
        return meta;
    }

    @Override
    public String toString() {
        return "GifFrame{" + "frameIndex=" + frameIndex + ", delay=" + delay + '}';
    }
}
