/*
 * Checks against the server replacement that place data updates are applied in order of their
 * number and never replayed once passed. It also checks that alert criteria fetched from the
 * server take the place of the bundled ones. Both arrive in background work after the app starts,
 * so each test waits with await.
 */
package com.zalvovo.alertable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvovo.alertable.managers.AlertCriteriaManager;
import com.zalvovo.alertable.managers.LocationsDbManager;
import com.zalvovo.alertable.managers.PrefsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Place data updates from the server, and alert criteria.
 */
public class DataTest extends AppTestBase {
    private static final String ECCC = "Environment and Climate Change Canada";

    @Test
    public void placeUpdatesAreAppliedOnceByUpdateNumber() {
        // The app applies the served updates on its own at start; reaching number 2 means both are
        // in.
        await(() -> PrefsManager.getInstance().getLastLocationDataUpdateNumber() == 2);
        LocationsDbManager db = LocationsDbManager.getInstance();

        assertEquals("Oshawa", db.getLocations("osha").get(0).getName());
        assertEquals("Ontario, Canada", db.getLocationsByGeocode("3518013").getSubTitle());
        assertNull(db.getLocationsByGeocode("3553005"));

        // From number 1 on, only update 2 applies again: update 1 does not add Oshawa twice.
        PrefsManager.getInstance().saveLastLocationDataUpdateNumber(1);
        // Rewinding the saved number to 1 makes the apply step consider what lies after it, and
        // the await waits for number 2 again.
        db.applyPendingLocationUpdates();
        await(() -> PrefsManager.getInstance().getLastLocationDataUpdateNumber() == 2);
        // A single Oshawa result shows update 1 was not replayed.
        assertEquals(1, db.getLocations("osha").size());
    }

    @Test
    public void serverCriteriaReplaceTheBundledOnes() {
        AlertCriteriaManager criteria = AlertCriteriaManager.getInstance(RuntimeEnvironment.getApplication());
        // Until the server's criteria arrive, the bundled ones answer.
        assertEquals("tornado warning", criteria.getAlertCriteria("tornado", ECCC, "en").name);

        // Both languages must switch; the French lookup uses the French issuer name and "fr-ca".
        await(() -> criteria.getAlertCriteria("tornado", ECCC, "en").name.endsWith("(server)")
                && criteria.getAlertCriteria("tornado", "Environnement et Changement climatique Canada", "fr-ca").name.endsWith("(serveur)"));
        // An issuer with no criteria gives null.
        assertNull(criteria.getAlertCriteria("tornado", "Natural Resources Canada", "en"));
    }
}
