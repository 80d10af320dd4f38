/*
 * Decides whether the user is roaming, and posts a one-time roaming notification. Home provinces
 * are the two-digit prefixes of the saved geocodes; when no geocodes are saved, the single prefix
 * from Globals.locationPrefix() is used. The user roams when follow me is on and none of the
 * follow-me geocodes falls in a home province. updateRoamingStatus keeps a saved flag, so only the
 * move from home to roaming posts a notification.
 */
package com.zalvovo.alertable.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.managers.PrefsManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The user roams while follow me places them outside every home province: the provinces of the
 * saved places, or the edition's own province.
 */
public class RoamingHelper {
    /**
     * Channel id used on Android O and later.
     */
    private static final String ROAMING_CHANNEL = "roaming";
    /**
     * A fixed id, so a new roaming notification replaces an earlier one still shown.
     */
    private static final int ROAMING_NOTIFICATION_ID = 1;

    /**
     * For example, saved geocodes 3520005 and 3530010 both give "35", so the set is {"35"}. The
     * set is rebuilt from the preferences on every call.
     */
    private static Set<String> homeProvinces() {
        Set<String> provinces = new HashSet<>();
        for (Integer geocode : PrefsManager.getInstance().getGeocodes()) {
            provinces.add(provinceOf(String.valueOf(geocode)));
        }
        if (provinces.isEmpty() && Globals.locationPrefix() != null) {
            provinces.add(Globals.locationPrefix());
        }
        return provinces;
    }

    /**
     * A geocode of three or more characters is cut to its first two, so "3520005" gives "35". A
     * geocode of two characters or fewer is returned whole.
     */
    private static String provinceOf(String geocode) {
        return geocode.length() > 2 ? geocode.substring(0, 2) : geocode;
    }

    public static boolean userIsRoaming() {
        PrefsManager prefs = PrefsManager.getInstance();
        Set<String> home = homeProvinces();
        // The user is not roaming when follow me is off, when there is no home province, or when
        // there is no follow-me location.
        if (!prefs.getFollowMe() || home.isEmpty() || prefs.getLocationGeocodes().isEmpty()) {
            return false;
        }
        // One follow-me geocode in a home province is enough to count as at home.
        for (Integer geocode : prefs.getLocationGeocodes()) {
            if (home.contains(provinceOf(String.valueOf(geocode)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Alerts with no home province known, or with no areas, count as home. Otherwise at least one
     * area geocode must share a home province prefix.
     */
    public static boolean inHomeProvince(AlertsResponse.Alert alert) {
        Set<String> home = homeProvinces();
        if (home.isEmpty() || alert.area == null) {
            return true;
        }
        for (AlertsResponse.Area area : alert.area) {
            if (area.getGeocodes() != null) {
                for (String geocode : area.getGeocodes()) {
                    if (home.contains(provinceOf(geocode))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Notifies once when roaming starts; coming home makes the next roaming notify again.
     */
    public static void updateRoamingStatus() {
        PrefsManager prefs = PrefsManager.getInstance();
        if (!userIsRoaming()) {
            // Coming home clears the flag, so the next time roaming starts a notification is
            // posted again.
            prefs.saveRoamingNotificationShown(false);
            return;
        }
        if (prefs.getRoamingNotificationShown()) {
            return;
        }
        // The flag is saved before the notification is built, so repeated calls while roaming post
        // nothing more.
        prefs.saveRoamingNotificationShown(true);

        Context context = AlertableApp.getInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.roaming_notification_title))
                .setContentText(context.getString(R.string.roaming_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // From Android O a notification needs a channel. Creating a channel that already exists
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(ROAMING_CHANNEL, context.getString(R.string.roaming), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(ROAMING_CHANNEL);
        }
        manager.notify(ROAMING_NOTIFICATION_ID, builder.build());
    }
}
