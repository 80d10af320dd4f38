// Stand-in for Firebase Analytics: events go to the Android log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        return INSTANCE;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + params);
    }
}
