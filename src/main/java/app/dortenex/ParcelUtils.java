/*
 * Converts a Parcelable to raw Parcel bytes and back through its Creator; the Parcel is recycled
 * in finally, even when writing or reading throws.
 */
package app.dortenex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a Parcelable through a PendingIntent as bytes.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static byte[] toBytes(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T fromBytes(byte[] bytes, Parcelable.Creator<T> creator) {
        // Null input returns null instead of building an object.
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // After unmarshall the position sits at the end of the data; rewinding to 0 lets the
            // creator read from the first byte.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
