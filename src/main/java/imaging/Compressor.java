/*
 * Makes a smaller, re-encoded copy of an image file. The setters fill in the settings and return
 * the same object, so calls can be chained, and source must be set before compress(), which reads
 * it first. compress() decodes the image at a power-of-two subsample and scales it down so its
 * long side fits maxSize. It then writes the result in the chosen format and quality to a new
 * file, which it returns.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a smaller copy of a photo: the long side at most maxSize pixels, re-encoded in the
 * given format and quality into destinationPath/fileName plus the format's extension (".jpg").
 */
public class Compressor {
    private int maxSize = 1080;
    private int quality = 80;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private String fileName;
    private String destinationPath;
    private File source;

    public Compressor(Context context) {
    }

    public Compressor setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public Compressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** "JPEG", "PNG" or "WEBP". */
    public Compressor setFormat(String format) {
        // valueOf throws IllegalArgumentException for any name that is not a Bitmap.CompressFormat
        // constant.
        this.format = Bitmap.CompressFormat.valueOf(format);
        return this;
    }

    public Compressor setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public Compressor setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
        return this;
    }

    public Compressor setSource(File source) {
        this.source = source;
        return this;
    }

    public File compress() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the subsample while the decoded long side would stay above twice maxSize: a
        // 4000-pixel side with maxSize 1080 stops at 2, giving 2000.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize * 2) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        // An unreadable file reports bounds of -1, so the loop above leaves sampleSize at 1 and
        // the decode fails here.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > maxSize) {
            // Continuing the example, 1080 / 2000 = 0.54 turns 2000 × 1500 into 1080 × 810.
            float scale = (float) maxSize / longSide;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        String extension = format == Bitmap.CompressFormat.JPEG ? "jpg" : format.name().toLowerCase();
        File file = new File(destinationPath, fileName + "." + extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        }
        return file;
    }
}
