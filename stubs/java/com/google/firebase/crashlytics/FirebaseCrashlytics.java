// Stand-in for Firebase Crashlytics: reports go to the Android log only.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void setCustomKey(@NonNull String key, @NonNull String value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
    }
}
