/*
 * Turns delivered location fixes into stored preferences, server uploads and a notification. An
 * instance wraps one batch of fixes: saveResults uses the first fix, and showNotification lists
 * every fix on the channel the constructor registers. The static methods share state through
 * PrefsManager. Each fix is stored as the last recorded location and compared with the last
 * location the server accepted. It is uploaded only when it has moved far enough and follow-me is
 * on. A successful upload stores the returned geocodes and the new baseline, then refreshes
 * roaming status and alerts.
 */
package com.zalvovo.alertable.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.LocationRequest;
import com.zalvovo.alertable.api.model.LocationResponse;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.RoamingHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class to process location results.
 */
public class LocationResultHelper {

    private static final String PRIMARY_CHANNEL = "default";
    /**
     * Minimum straight-line distance from the last server-accepted location before a new fix is
     * uploaded.
     */
    private static final float MIN_DISTANCE_CHANGE_METERS = 500f;    // 500m
    private Context mContext;
    private List<Location> mLocations;
    private NotificationManager mNotificationManager;


    LocationResultHelper(Context context, List<Location> locations) {
        mContext = context;
        mLocations = locations;

        // Channels exist only from Android 8.0; registering the same channel id again for each new
        // instance does not create a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL,
                    "Default channel", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns the title for reporting about a list of {@link Location} objects.
     */
    private String getLocationResultTitle() {
        String numLocationsReported = mContext.getResources().getQuantityString(
                R.plurals.num_locations_reported, mLocations.size(), mLocations.size());
        // Pairs a pluralised fix count with the current date and time, separated by a colon.
        return numLocationsReported + ": " + DateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * Returns the text for reporting about a list of  {@link Location} objects.
     */
    private String getLocationResultText() {
        // An empty batch shows a placeholder string; otherwise each fix becomes one "(lat, lng)"
        // line, with a newline after the last one as well.
        if (mLocations.isEmpty()) {
            return mContext.getString(R.string.unknown_location);
        }
        StringBuilder sb = new StringBuilder();
        for (Location location : mLocations) {
            sb.append("(");
            sb.append(location.getLatitude());
            sb.append(", ");
            sb.append(location.getLongitude());
            sb.append(")");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Saves the first location result as the current location.
     */
    void saveResults() {
        // Only the first fix is used, so the batch must not be empty or get(0) throws.
        saveCurrentLocation(mLocations.get(0).getLatitude(), mLocations.get(0).getLongitude());
    }

    // LOCATION UPDATES
    public static void saveCurrentLocation(Double resultLatitude, Double resultLongitude) {
        PrefsManager pmgr = PrefsManager.getInstance();
        // The fix is stored as the last recorded location before the distance check, so
        // saveLastLocation can resend it later even if it is not uploaded now.
        pmgr.saveLastRecordedLocationLatitude(resultLatitude.floatValue());
        pmgr.saveLastRecordedLocationLongitude(resultLongitude.floatValue());

        Float lastLocationLatitude = pmgr.getLastSavedLocationLatitude();
        Float lastLocationLongitude = pmgr.getLastSavedLocationLongitude();

        // calculate distance
        float[] results = new float[1];
        // The baseline is the last saved location, which changes only after a successful upload,
        // not the previous fix. Fixes moving 300 m per step are all measured from that fixed
        // baseline: the first, at 300 m, is not sent, and the second, at 600 m, is.
        Location.distanceBetween(lastLocationLatitude, lastLocationLongitude, resultLatitude, resultLongitude, results);
        if (results[0] >= MIN_DISTANCE_CHANGE_METERS) {
            saveLocationToServer(resultLatitude, resultLongitude);
        }
    }

    public static void saveLastLocation() {
        PrefsManager pmgr = PrefsManager.getInstance();
        Float lastRecordedLocationLatitude = pmgr.getLastRecordedLocationLatitude();
        Float lastRecordedLocationLongitude = pmgr.getLastRecordedLocationLongitude();
        // Skips the distance check and resends the last recorded fix; the follow-me check inside
        // saveLocationToServer still applies.
        saveLocationToServer(lastRecordedLocationLatitude.doubleValue(), lastRecordedLocationLongitude.doubleValue());
    }

    private static void saveLocationToServer(Double resultLat, Double resultLng) {
        PrefsManager pmgr = PrefsManager.getInstance();

        // With follow-me off nothing is sent, and the saved baseline stays unchanged.
        if (! pmgr.getFollowMe()) {
            return;
        }

        // send location to remote server
        LocationRequest request = new LocationRequest(FirebaseInstanceId.getInstance().getToken(),
                Double.toString(resultLat),
                Double.toString(resultLng),
                Globals.locationPrefix() != null);
        // The request carries the Firebase token, both coordinates as decimal strings, and a flag
        // that is true whenever Globals.locationPrefix() is set.
        Call<LocationResponse> call = ApiManager.getInstance().getService().saveLocation(request);

        call.enqueue(new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                // Without a body, data and geocodes, the response is ignored, and neither the
                // geocodes nor the baseline are updated.
                if ((response.body() != null) &&
                        (response.body().data != null) &&
                        (response.body().data.geocodes != null)) {

                    // filter out too short response elements
                    List<String> geocodes = new ArrayList<String>();
                    for (String geocode : response.body().data.geocodes) {
                        // Entries of two characters or fewer are dropped; for example, "59" is
                        // discarded and "5915" is kept.
                        if (geocode.length() > 2) {
                            geocodes.add(geocode);
                        }
                    }

                    // save current location
                    PrefsManager pmgr = PrefsManager.getInstance();
                    pmgr.saveLocationGeocodes(geocodes);
                    // These coordinates become the new baseline for the 500 m check in
                    // saveCurrentLocation.
                    pmgr.saveLastSavedLocationLatitude(resultLat.floatValue());
                    pmgr.saveLastSavedLocationLongitude(resultLng.floatValue());

                    // check if roaming
                    RoamingHelper.updateRoamingStatus();

                    // refresh alerts
                    AlertableApp.getAlertsManager().fetchAlerts();
                }
            }
            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                // The failing URL is set as a custom key before the exception is recorded, so the
                // report includes it.
                FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                FirebaseCrashlytics.getInstance().recordException(t);
            }
        });

    }


    /**
     * Get the notification mNotificationManager.
     * <p>
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getNotificationManager() {
        // Fetched once and cached for the lifetime of this instance.
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    /**
     * Displays a notification with the location results.
     */
    void showNotification() {
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Gives the tapped notification a back stack built from MainActivity's declared parent
        // activities.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
                .setContentTitle(getLocationResultTitle())
                .setContentText(getLocationResultText())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(notificationPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(PRIMARY_CHANNEL);
        }

        // The id is fixed at 0, so each new notification replaces the previous one instead of
        // stacking.
        getNotificationManager().notify(0, notificationBuilder.build());
    }
}
