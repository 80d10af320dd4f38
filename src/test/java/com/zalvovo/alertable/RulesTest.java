/*
 * Checks rules the settings rest on: which filter codes are sent when some types or categories are
 * off, that a refused registration stops preferences from being sent, and when an alert counts as
 * in a home province. It reuses SettingsTest's onboard and sentPrefs and FollowMeTest's request
 * count.
 */
package com.zalvovo.alertable;

import static com.zalvovo.alertable.FollowMeTest.count;
import static com.zalvovo.alertable.SettingsTest.onboard;
import static com.zalvovo.alertable.SettingsTest.sentPrefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;
import com.zalvovo.alertable.utils.RoamingHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules the settings rest on: filter codes sent, registration first, home provinces.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void aCategoryOffSendsEveryCodeOfItsTypes() {
        onboard();
        PrefsManager prefs = PrefsManager.getInstance();
        // Only weather and health are switched on as categories.
        prefs.saveFilterCategoryPreferences(List.of(new FilterPreference("weather", true), new FilterPreference("health", true)));
        List<FilterPreference> types = prefs.getAllFilterTypePreferences();
        // Every type is enabled except the one with code winter.
        types.forEach(type -> type.enabled = !type.code.equals("winter"));
        prefs.saveFilterTypePreferences(types);
        RemotePrefsManager.getInstance().saveRemotePreferences();
        await(() -> sentPrefs() != null);
        // These are the codes sent as filtered: those under the one type switched off, and those
        // of every type whose category is off.
        assertEquals(Set.of("fire", "forestfire", "earthquake", "other", "civilemerg", "snowfall", "blizzard", "freezingrain"),
                ((Map<?, ?>) sentPrefs().get("filter")).keySet());
    }

    @Test
    public void aRefusedRegistrationSendsNoPreferences() {
        // No token yet: the server refuses a registration without one.
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_iid", 0).edit().putString("token", "").commit();
        onboard();
        RemotePrefsManager.getInstance().saveRemotePreferences();
        // Exactly one registration attempt is made.
        await(() -> count("POST /devices/register") == 1);
        // Idles the main looper for half a second so any follow-up preferences request would
        // already have been made before its absence is checked.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(PrefsManager.getInstance().getIsRegistered());
        assertEquals(0, count("POST /devices/preferences"));
    }

    @Test
    public void anAlertIsHomeWhenOneOfItsAreasIsInTheProvinceOfASavedPlace() throws Exception {
        JsonAdapter<AlertsResponse.Alert> json = new Moshi.Builder().build().adapter(AlertsResponse.Alert.class);
        // Moshi builds the alerts from minimal JSON holding only area geocodes.
        AlertsResponse.Alert gatineau = json.fromJson("{\"area\":[{\"geocode\":[\"2481017\"]}]}");
        // spread is gatineau plus a second area, so that second area decides the last assertion.
        AlertsResponse.Alert spread = json.fromJson("{\"area\":[{\"geocode\":[\"2481017\"]},{\"geocode\":[\"24\",\"4811\"]}]}");
        assertTrue(RoamingHelper.inHomeProvince(gatineau)); // no saved places: home everywhere
        // Saving two places ends the no-places case, so gatineau is no longer home.
        PrefsManager.getInstance().saveGeocodes(List.of(3506008, 4806016));
        assertFalse(RoamingHelper.inHomeProvince(gatineau));
        // The added area is what puts spread in the province of a saved place.
        assertTrue(RoamingHelper.inHomeProvince(spread));
    }
}
