/*
 * A plain stand-in for the crash-report service, for running the app under Robolectric. The real
 * SDK needs a project's generated config and its backend; this one writes everything to the
 * Android log under the tag "Crashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Logged at error level with the stack trace.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception: " + throwable, throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "Custom key " + key + " = " + value);
    }
}
