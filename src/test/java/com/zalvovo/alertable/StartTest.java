/*
 * Tests app start: a new user is sent to onboarding, an onboarded user sees the alerts for their
 * places, start-up requests criteria and location updates and adds ASCII name columns to the
 * locations database, and first-version preferences are carried over once. requested checks the
 * test server's request log.
 */
package com.zalvovo.alertable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.activities.OnBoardingActivity;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.managers.PrefsInitializer;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.model.LocationsDbHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The start, and first-version preferences.
 */
public class StartTest extends AppTestBase {

    @Test
    public void newUserIsSentToOnboarding() {
        // Confirms that the test runs with the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlertableApp);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertEquals(OnBoardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The launcher finishes after starting onboarding.
        assertTrue(main.isFinishing());
        // The finished launcher has no alerts list: the alerts loaded for the next screen must not reach it.
        EventBus.getDefault().post(new AlertsLoadedEvent(true));
    }

    @Test
    public void onboardedUserSeesTheAlertsOfTheirPlaces() {
        PrefsManager.getInstance().saveGeocodes(Collections.singletonList(3506008));
        PrefsManager.getInstance().saveOnboardingComplete(true);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.alerts_list);
        // The first row is built only after the list holds the two alerts the test server returns.
        await(() -> list.getAdapter().getCount() == 2);

        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals("Tornado Warning", title.getText().toString());
    }

    @Test
    public void startUpFetchesCriteriaAndPlaceUpdatesAndAddsAsciiColumnsOnce() {
        // All three start-up requests are awaited before the database is read.
        await(() -> requested("GET /criteria/en.json") && requested("GET /criteria/fr.json") && requested("GET /locations/updates.json"));

        SQLiteDatabase db = new LocationsDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Reads both ASCII columns for one known row; the English one must hold Levis.
        Cursor cursor = db.rawQuery("SELECT ZNAMEASCII, ZNOMASCII FROM ZLOCATIONREFERENCE WHERE ZCODE = 2425213", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Levis", cursor.getString(0));
        cursor.close();

        // A second start finds the columns and leaves them; adding them again would throw.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void firstVersionPreferencesAreCarriedOverOnce() {
        SharedPreferences v1 = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Writes first-version keys into the default SharedPreferences. A stored area entry may
        // carry text after a comma.
        v1.edit().putBoolean("pref_infoAlerts", false).putBoolean("pref_useLocation", true)
                .putStringSet("notification_area_sgccodes", new HashSet<>(Arrays.asList("3506008,35", "4806016"))).commit();

        PrefsInitializer.initializePreferences();
        PrefsManager prefs = PrefsManager.getInstance();
        assertFalse(prefs.getAdvisoriesPreference());
        assertTrue(prefs.getFollowMe());
        // Only the part of each area entry before the comma becomes a geocode.
        assertEquals(new HashSet<>(Arrays.asList(3506008, 4806016)), new HashSet<>(prefs.getGeocodes()));
        assertTrue(prefs.getOnboardingComplete());

        // A later change must survive another initialization, so the carry-over does not overwrite
        // current values.
        prefs.saveAdvisoriesFilter(true);
        PrefsInitializer.initializePreferences();
        assertTrue(prefs.getAdvisoriesPreference());
    }

    /**
     * Reads the request log while holding the server's monitor, so it doesn't read while code
     * locking the same object changes the log.
     */
    static boolean requested(String line) {
        synchronized (server()) {
            return server().requests.contains(line);
        }
    }
}
