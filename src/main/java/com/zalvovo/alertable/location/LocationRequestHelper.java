/*
 * Starts and stops background location updates through the fused location provider, and offers a
 * one-shot read of the last known location. Updates arrive as broadcasts to
 * LocationUpdatesBroadcastReceiver through a PendingIntent. getPendingIntent rebuilds that
 * PendingIntent identically for both the request and the removal, so a removal matches the earlier
 * registration. The one-shot path hands any non-null fix to
 * LocationResultHelper.saveCurrentLocation, which decides whether to upload it.
 */
package com.zalvovo.alertable.location;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LocationRequestHelper {

    private static final String TAG = LocationRequestHelper.class.getSimpleName();

    private static final long UPDATE_INTERVAL = 10 * 60 * 1000;  /* 10 min */
    private static final long FASTEST_UPDATE_INTERVAL = 5*60 * 1000; /* 5 min */
    /**
     * Three update intervals, which is 30 minutes, so the provider may batch about three fixes
     * into one delivery.
     */
    private static final long MAX_WAIT_TIME = UPDATE_INTERVAL * 3;
    private Context mContext;

    public LocationRequestHelper(FragmentActivity mainActivity) {
        // Only the application context is kept, so the helper does not hold the activity alive
        // after it is destroyed.
        mContext = mainActivity.getApplicationContext();
    }

    private LocationRequest getLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setMaxWaitTime(MAX_WAIT_TIME);

        return locationRequest;
    }

    public void requestLocationUpdates() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        // The request is skipped silently only when both fine and coarse permission are missing;
        // either one alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationProviderClient.requestLocationUpdates(getLocationRequest(), getPendingIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed update request is only reported to Crashlytics and is not
                        // retried.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
    }

    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        LocationServices.getFusedLocationProviderClient(mContext)
                .removeLocationUpdates(getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, LocationUpdatesBroadcastReceiver.class);
        intent.setAction("com.zalvovo.alertable.location.action.PROCESS_UPDATES");
        // Request code 0 and the fixed action give every call the same PendingIntent identity.
        // FLAG_UPDATE_CURRENT refreshes that PendingIntent instead of creating a second one.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void getLastLocationNow(Activity activity) {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(activity);
        Task<Location> task = client.getLastLocation();
        // Passing the activity ties the listener to its lifecycle. A null result, such as when no
        // fix is cached yet, saves nothing.
        task.addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    LocationResultHelper.saveCurrentLocation(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }

}
