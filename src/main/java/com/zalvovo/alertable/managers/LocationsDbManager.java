/*
 * Reads place records from the local locations database and applies incremental updates fetched
 * from the server. Each read opens its own LocationsDbAdapter, walks the cursor, and closes both
 * the cursor and the database before returning. The update path downloads numbered update sets and
 * applies those newer than the number stored in PrefsManager. It then stores the highest number
 * seen, so already-applied sets are skipped on later runs.
 */
package com.zalvovo.alertable.managers;

import android.database.Cursor;
import android.util.Log;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.LocationDataUpdatesResponse;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.model.LocationsDbAdapter;
import com.zalvovo.alertable.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationsDbManager {
    private static final String TAG = StringUtils.getTAG(AlertsManager.class);
    private static LocationsDbManager instance = null;

    /**
     * Created lazily on first use; the instance keeps no fields of its own.
     */
    public static LocationsDbManager getInstance() {
        if (instance == null) {
            instance = new LocationsDbManager();
        }
        return instance;
    }

    public List<Location> getLocations(String query) {
        LocationsDbAdapter dbAdapter = new LocationsDbAdapter(AlertableApp.getInstance());
        dbAdapter.openDB();
        Cursor cursor = dbAdapter.searchLocations(query);
        List<Location> locations = new ArrayList<>();
        // Column 0 is not read. Columns 1 to 5 are name, province, country, postal code and
        // geocode, and the Location constructor takes the geocode before the postal code.
        while(cursor.moveToNext()) {
            String longName = cursor.getString(1);
            String province = cursor.getString(2);
            String country = cursor.getString(3);
            String postalCode = cursor.getString(4);
            String geocode = cursor.getString(5);
            Location location = new Location(longName, province, country, geocode, postalCode);
            locations.add(location);
        }
        cursor.close();
        dbAdapter.closeDB();

        // Hack for British Columbia search.
        if ((Globals.locationPrefix() == null || Globals.locationPrefix().equals("59")) &&
            query.equalsIgnoreCase("bc")) {
            // Move BC to beginning of the list.
            locations.add(0, getLocationsByGeocode("59"));
        }

        // When no prefix is set, or the prefix is "59", a query of "bc" in any letter case gets
        // the geocode 59 record placed first, ahead of the search results, even if those results
        // already contain it.
        return locations;
    }

    public Location getLocationsByGeocode(String code) {
        LocationsDbAdapter dbAdapter = new LocationsDbAdapter(AlertableApp.getInstance());
        dbAdapter.openDB();
        Cursor cursor = dbAdapter.searchLocationsByGeocode(code);
        Location location = null;
        // When several rows match, the last one wins; with no rows the method returns null.
        while(cursor.moveToNext()) {
            String longName = cursor.getString(1);
            String province = cursor.getString(2);
            String country = cursor.getString(3);
            String postalCode = cursor.getString(4);
            String geocode = cursor.getString(5);
            location = new Location(longName, province, country, geocode, postalCode);
        }
        cursor.close();
        dbAdapter.closeDB();
        return location;
    }

    public void applyPendingLocationUpdates() {
        // Nothing is fetched unless an updates URL is configured.
        if (Globals.locationDataUpdatesUrl == null || Globals.locationDataUpdatesUrl.isEmpty()) {
            return;
        }

        Call<List<LocationDataUpdatesResponse.LocationDataUpdates>> call = ApiManager.getInstance().getService().getLocationDataUpdates(Globals.locationDataUpdatesUrl);
        call.enqueue(new Callback<List<LocationDataUpdatesResponse.LocationDataUpdates>>() {
            @Override
            public void onResponse(Call<List<LocationDataUpdatesResponse.LocationDataUpdates>> call, Response<List<LocationDataUpdatesResponse.LocationDataUpdates>> response) {
                if (response.isSuccessful() && response.body() != null) {

                    // The stored number marks the newest update set already applied; sets numbered
                    // at or below it are skipped.
                    int currentUpdateNumber = PrefsManager.getInstance().getLastLocationDataUpdateNumber();
                    int maxUpdateNumber = currentUpdateNumber;

                    LocationsDbAdapter dbAdapter = new LocationsDbAdapter(AlertableApp.getInstance());
                    dbAdapter.openDB();
                    // Sets are applied in the order the server lists them, each as additions, then
                    // changes, then deletions, through one open database. For example, with 3
                    // stored and sets numbered 2, 4 and 5, sets 4 and 5 are applied and 5 is
                    // saved.
                    for(LocationDataUpdatesResponse.LocationDataUpdates updates: response.body()) {
                        if (updates.updateNumber > currentUpdateNumber) {
                            for(LocationDataUpdatesResponse.LocationDataUpdate locationDataUpdate: updates.additions) {
                                addLocation(locationDataUpdate, dbAdapter);
                            }
                            for(LocationDataUpdatesResponse.LocationDataUpdate locationDataUpdate: updates.changes) {
                                updateLocation(locationDataUpdate, dbAdapter);
                            }
                            for(LocationDataUpdatesResponse.LocationDataUpdate locationDataUpdate: updates.deletions) {
                                deleteLocation(locationDataUpdate, dbAdapter);
                            }
                        }
                        // The maximum includes sets that were already applied. An empty list
                        // keeps the stored number.
                        maxUpdateNumber = Math.max(maxUpdateNumber, updates.updateNumber);
                    }
                    // The new number is saved only after all sets have been processed, so an
                    // unsuccessful or empty-bodied response leaves it unchanged and the same sets
                    // are fetched next time.
                    dbAdapter.closeDB();

                    // set new update number.
                    PrefsManager.getInstance().saveLastLocationDataUpdateNumber(maxUpdateNumber);
                }
            }

            @Override
            public void onFailure(Call<List<LocationDataUpdatesResponse.LocationDataUpdates>> call, Throwable t) {
                // Network failures are only logged, and the stored update number is left as it
                // was.
                Log.d(TAG, "Callback<List<LocationDataUpdatesResponse.LocationDataUpdates>> onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * This wrapper, like deleteLocation and updateLocation below, passes the record straight to
     * the adapter's matching operation.
     */
    private void addLocation(LocationDataUpdatesResponse.LocationDataUpdate locationDataUpdate, LocationsDbAdapter dbAdapter) {
        dbAdapter.addLocation(locationDataUpdate);
    }

    private void deleteLocation(LocationDataUpdatesResponse.LocationDataUpdate locationDataUpdate, LocationsDbAdapter dbAdapter) {
        dbAdapter.deleteLocation(locationDataUpdate);
    }

    private void updateLocation(LocationDataUpdatesResponse.LocationDataUpdate locationDataUpdate, LocationsDbAdapter dbAdapter) {
        dbAdapter.updateLocation(locationDataUpdate);
    }
}
