/*
 * Reports whether the user allows this app's notifications, by asking NotificationManagerCompat
 * for the given context.
 */
package com.zalvovo.alertable.fcm;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
