// Stand-in for Google Play services' LocationResult: reads the position that Android's
// LocationManager puts in a PendingIntent's intent (KEY_LOCATION_CHANGED) as a one-element list.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) instanceof Location;
    }

    /** Returns null when the intent holds no location. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return new LocationResult(Collections.singletonList(location));
    }

    /** Oldest first. */
    @NonNull
    public List<Location> getLocations() {
        return locations;
    }

    /** The newest location, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
