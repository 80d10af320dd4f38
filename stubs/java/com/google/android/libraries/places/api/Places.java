// Stand-in for the Places SDK's Places: set up once with an API key, then makes PlacesClients.
// The clients answer from the places.json resource instead of the Places service.
package com.google.android.libraries.places.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    /** The key is not checked by the stand-in. */
    public static synchronized void initialize(@NonNull Context context, @NonNull String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** Throws IllegalStateException before initialize. */
    @NonNull
    public static synchronized PlacesClient createClient(@NonNull Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new LocalPlacesClient();
    }
}
