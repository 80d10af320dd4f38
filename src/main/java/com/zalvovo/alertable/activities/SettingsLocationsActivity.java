/*
 * Places screen reached from settings. Unlike onboarding it has no Next step, so each change from
 * the fragment is saved and sent to the server at once. The up arrow only finishes, returning to
 * settings.
 */
package com.zalvovo.alertable.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import java.util.List;

/**
 * The places screen reached from settings: every change is saved and sent.
 */
public class SettingsLocationsActivity extends LocationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onUserLocationsChanged(List<UserLocation> userLocations) {
        // Saved locally first, so the send below carries the new list.
        PrefsManager.getInstance().setUserLocations(userLocations);
        RemotePrefsManager.getInstance().saveRemotePreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
