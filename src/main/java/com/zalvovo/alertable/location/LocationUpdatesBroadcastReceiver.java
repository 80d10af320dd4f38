/*
 * Handles the broadcasts that deliver batched location updates. Only intents carrying the
 * PROCESS_UPDATES action and an extractable LocationResult are used. Their locations go to a new
 * LocationResultHelper, which runs saveResults and then showNotification, in that order.
 */
package com.zalvovo.alertable.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the batched positions that LocationRequestHelper asked for.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    /**
     * The action that the requested update PendingIntent must carry; any other action is ignored.
     */
    static final String ACTION_PROCESS_UPDATES = "com.zalvovo.alertable.location.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
            // extractResult gives null when the intent holds no location result, and such a
            // broadcast is dropped.
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null) {
                LocationResultHelper helper = new LocationResultHelper(context, result.getLocations());
                helper.saveResults();
                helper.showNotification();
            }
        }
    }
}
