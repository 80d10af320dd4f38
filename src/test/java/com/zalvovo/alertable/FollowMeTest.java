/*
 * Checks follow me end to end against the server replacement. The settings switch registers
 * location updates. Positions fed through Robolectric's LocationManager make the app post the
 * position and refetch alerts only once it is 500 m or more from the last accepted one. requests
 * and count read the server's request log under its lock, and each step waits on the number of
 * alert fetches because that network work completes off the main thread.
 */
package com.zalvovo.alertable;

import static com.zalvovo.alertable.SettingsTest.device;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.zalvovo.alertable.activities.SettingsActivity;
import com.zalvovo.alertable.location.LocationResultHelper;
import com.zalvovo.alertable.managers.PrefsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Follow me, and the 500 m rule it rests on.
 */
public class FollowMeTest extends AppTestBase {
    private final LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    private final ShadowNotificationManager notifications =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    static List<String> requests(String start) {
        // Reads the log under the server's monitor, the same lock device() takes; toList copies
        // the matches so the caller holds a fixed list.
        synchronized (server()) {
            return server().requests.stream().filter(r -> r.startsWith(start)).toList();
        }
    }

    static int count(String start) {
        return requests(start).size();
    }

    /** Turns follow me on in settings, which sends the last recorded position (none yet: 0, 0) at once. */
    private SettingsActivity followMe() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SettingsActivity settings = SettingsTest.onboarded(SettingsActivity.class);
        settings.findViewById(R.id.follow_me_switch).performClick();
        // One pending intent shows that location updates were registered.
        assertEquals(1, shadowOf(locations).getLocationUpdatePendingIntents().size());
        // The position sent at switch-on causes the first alerts fetch.
        await(() -> count("GET /alerts") == 1);
        return settings;
    }

    /** Feeds a position, then waits until the alerts have been fetched the given number of times. */
    private void moveTo(double latitude, double longitude, int alertFetches) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // For a move that should be ignored, the expected count equals the current one.
        await(() -> count("GET /alerts") == alertFetches);
    }

    @Test
    public void onlyMovesOf500mReachTheServerUntilFollowMeIsOff() {
        SettingsActivity settings = followMe();
        moveTo(45.42, -75.69, 2);
        // The Ottawa position resolves to 3506 and 3506008; the fetch sends these after the saved
        // 3506008.
        assertEquals(List.of(3506, 3506008), PrefsManager.getInstance().getLocationGeocodes());
        String fetch = URLDecoder.decode(requests("GET /alerts").get(1), StandardCharsets.UTF_8);
        assertTrue(fetch, fetch.endsWith("geocodes=3506008,3506,3506008"));
        assertEquals("(45.42, -75.69)\n", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));

        // 100 m is under the 500 m rule, so no fetch follows; 2 km gives the third fetch.
        moveTo(45.4191, -75.69, 2); // 100 m
        moveTo(45.402, -75.69, 3); // 2 km
        assertEquals(3, count("POST /devices/location")); // with the one sent at switch-on
        assertEquals("45.402", device().latitude);

        settings.findViewById(R.id.follow_me_switch).performClick();
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
        // Switching off removes the location updates, and the server's stored latitude is cleared.
        await(() -> device().latitude == null);
    }

    @Test
    public void anotherProvinceNotifiesRoamingOnce() {
        followMe();
        // A position in another province gives geocodes 2481 and 2481017 and posts the roaming
        // notice with id 1.
        moveTo(45.48, -75.70, 2);
        assertEquals(List.of(2481, 2481017), PrefsManager.getInstance().getLocationGeocodes());
        Notification roaming = notifications.getNotification(1);
        assertEquals("You are outside your home province", roaming.extras.getString(Notification.EXTRA_TITLE));

        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(1); // dismissed
        // After the notice is dismissed, a further move still reaches the server but posts no
        // second notice.
        moveTo(45.50, -75.70, 3);
        assertEquals("45.5", device().latitude);
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void smallMovesAddUpFromTheLastPositionTheServerAccepted() {
        // Turns follow me on through prefs, without the settings screen.
        PrefsManager.getInstance().saveFollowMe(true);
        LocationResultHelper.saveCurrentLocation(45.42, -75.69);
        await(() -> count("GET /alerts") == 1);
        // 0.0027° of latitude is about 300 m, under 500 m. The next point is 600 m from 45.42, the
        // last accepted position, so it is sent.
        LocationResultHelper.saveCurrentLocation(45.4173, -75.69); // 300 m: kept back
        LocationResultHelper.saveCurrentLocation(45.4146, -75.69); // 600 m from the accepted one
        await(() -> count("GET /alerts") == 2);
        assertEquals(2, count("POST /devices/location"));
        assertEquals("45.4146", device().latitude);
    }
}
