package com.zalvovo.alertable.activities;

import android.os.Bundle;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.fragments.UserLocationsFragment;
import com.google.android.libraries.places.api.Places;

import java.util.List;

/**
 * Hosts the places fragment and hands it the Places client.
 */
public abstract class LocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.places_api_key));
        }
        UserLocationsFragment fragment = (UserLocationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new UserLocationsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        }
        fragment.setPlacesClient(Places.createClient(this));
    }

    /**
     * Called with the whole list after a place is added, removed or labelled.
     */
    public abstract void onUserLocationsChanged(List<UserLocation> userLocations);
}
