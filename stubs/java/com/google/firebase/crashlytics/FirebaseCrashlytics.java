// Stand-in for Firebase Crashlytics: reports go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Exceptions and user IDs go only to logcat, never to Crashlytics servers.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }
}
