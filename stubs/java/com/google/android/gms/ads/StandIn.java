// Stand-in for the Google Mobile Ads SDK (no ad server here): every load has no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Consumer;

/** Shared by the stand-in's loaders: logs the request and fails it on the main looper. */
public final class StandIn {
    public static final String TAG = "Ads";
    public static final int ERROR_CODE_NO_FILL = 3;

    private StandIn() {
    }

    /** Posted, not called, so that a listener set after loadAd() still hears the failure. */
    public static void noFill(String request, Consumer<LoadAdError> listener) {
        Log.i(TAG, request + ": no fill");
        new Handler(Looper.getMainLooper()).post(() -> listener.accept(
                new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
    }
}
