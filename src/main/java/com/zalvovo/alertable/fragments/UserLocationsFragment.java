/*
 * Lets the user label a saved place by tapping it in the places list. The tap records which
 * UserLocation was chosen and starts the labelling screen for a result. When the result comes
 * back, the chosen place's two label fields are written in place, the list is redrawn, and the
 * whole list is handed to the hosting LocationActivity.
 */
package com.zalvovo.alertable.fragments;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.zalvovo.alertable.activities.LocationActivity;
import com.zalvovo.alertable.activities.UserLocationActivity;
import com.zalvovo.alertable.api.model.UserLocation;

/**
 * The places screen of onboarding and settings: a tap on a saved place lets the user label it.
 */
public class UserLocationsFragment extends LocationsFragment {
    /**
     * Request code that marks results coming from the labelling screen, so other results are told
     * apart from them.
     */
    private static final int REQUEST_LABEL = 1;

    /**
     * The place that was last tapped. Only a reference is kept, so a result updates the object
     * held in mUserLocations itself.
     */
    private UserLocation labelledLocation;

    @Override
    protected void onUserLocationClick(int position, UserLocation userLocation) {
        // The place is remembered before the screen starts, because the result only arrives later
        // in onActivityResult.
        labelledLocation = userLocation;
        startActivityForResult(UserLocationActivity.newIntent(getContext(), userLocation), REQUEST_LABEL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled screen, a missing intent, or having no tapped place all
        // leave the labels untouched.
        if (requestCode != REQUEST_LABEL || resultCode != Activity.RESULT_OK || data == null || labelledLocation == null) {
            return;
        }
        labelledLocation.templateLabel = data.getStringExtra(UserLocationActivity.EXTRA_TEMPLATE_LABEL);
        labelledLocation.label = data.getStringExtra(UserLocationActivity.EXTRA_LABEL);
        // The adapter is refreshed to show the new label. The host activity must be a
        // LocationActivity, or the cast on the next line throws ClassCastException.
        mUserLocationsAdapter.notifyDataSetChanged();
        ((LocationActivity) getActivity()).onUserLocationsChanged(mUserLocations);
    }
}
