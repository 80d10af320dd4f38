package com.zalvovo.alertable.activities;

import android.os.Bundle;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.fragments.UserLocationsFragment;
import com.google.android.libraries.places.api.Places;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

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

    // Subscribed while visible, so BaseActivity's offline snack bar and pending save work here.
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called with the whole list after a place is added, removed or labelled.
     */
    public abstract void onUserLocationsChanged(List<UserLocation> userLocations);
}
