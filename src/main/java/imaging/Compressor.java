package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a smaller copy of a photo: the long side at most maxSize pixels, written in the given
 * format ("JPEG", "PNG" or "WEBP") and quality as destinationPath/fileName.
 */
public class Compressor {
    private int maxSize = 1080;
    private int quality = 80;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private String fileName;
    private String destinationPath;
    private File source;

    public Compressor(Context context) {
        destinationPath = context.getCacheDir().getAbsolutePath();
    }

    public Compressor setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public Compressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Compressor setFormat(String format) {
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
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > maxSize) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / longSide,
                    bitmap.getHeight() * maxSize / longSide, true);
        }
        File file = new File(destinationPath, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        }
        return file;
    }
}
