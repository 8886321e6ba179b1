// Part of the Google Mobile Ads stand-in: tells a load callback, on the main looper, that no ad was filled.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class NoFill {
    private NoFill() {
    }

    /** Posts a "no fill" error to {@code callback}; a null callback hears nothing. */
    public static void report(Consumer<LoadAdError> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.accept(LoadAdError.noFill());
            }
        });
    }
}
