/*
 * Starts the app on each process start. It first stores itself and a new AlertsManager in static
 * fields that the rest of the app reads through the getters. It then runs its start-up steps in a
 * fixed order: preference defaults, remote config, alert criteria, a column check on the locations
 * database, and finally any pending location updates.
 */
package com.zalvovo.alertable;

import android.app.Application;
import android.database.Cursor;

import com.zalvovo.alertable.managers.AlertCriteriaManager;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.LocationsDbManager;
import com.zalvovo.alertable.managers.PrefsInitializer;
import com.zalvovo.alertable.managers.RemoteConfigManager;
import com.zalvovo.alertable.model.LocationsDbAdapter;
import com.zalvovo.alertable.model.LocationsDbHelper;

public class AlertableApp extends Application {
    private static AlertableApp instance;
    private static AlertsManager alertsManager;

    public static AlertableApp getInstance() {
        return instance;
    }

    public static AlertsManager getAlertsManager() {
        return alertsManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start-up step, because code such as Globals.readRaw reaches resources
        // through getInstance().
        instance = this;
        alertsManager = new AlertsManager();

        PrefsInitializer.initializePreferences();
        RemoteConfigManager.getInstance();
        AlertCriteriaManager.getInstance(this).loadCriteria();
        // The shipped table has only the base columns, and a forced upgrade copies it again.
        if (!hasAsciiColumns()) {
            new LocationsDbAdapter(this).addAsciiColumns();
        }
        LocationsDbManager.getInstance().applyPendingLocationUpdates();
    }

    private boolean hasAsciiColumns() {
        LocationsDbHelper helper = new LocationsDbHelper(this);
        boolean found = false;
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("PRAGMA table_info(ZLOCATIONREFERENCE)", null)) {
            while (cursor.moveToNext()) {
                found |= "ZNAMEASCII".equals(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        helper.close();
        return found;
    }
}
