/*
 * Chooses the drawable and colour resources for an alert. The checks always run in the same order:
 * an ended alert wins first, then an admin message, then critical against advisory. Colours are
 * resolved through ContextCompat, so the caller gets a colour value, not a resource id.
 */
package com.zalvovo.alertable.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;

/**
 * Picks an alert's icon, colour and epicentre image from its level, state and code.
 */
public class ImageMapper {

    /**
     * For example, an active alert with code "ADMIN" gets the system icon whatever its critical
     * flag is. An inactive alert gets the ended icon even when it is an admin message.
     */
    public static int getAlertResourceId(Context context, String code, boolean critical, boolean active) {
        if (!active) {
            return R.drawable.ic_alert_ended;
        }
        if ("admin".equalsIgnoreCase(code)) {
            return R.drawable.ic_alert_system;
        }
        return critical ? R.drawable.ic_alert_critical : R.drawable.ic_alert_advisory;
    }

    /**
     * Returns the resolved ARGB colour. The order of the checks mirrors getAlertResourceId.
     */
    public static int getAlertImageBackgroundColor(Context context, AlertsResponse.Alert alert) {
        int color;
        if (!alert.isActive()) {
            color = R.color.alert_ended;
        } else if (alert.isAdminMessage()) {
            color = R.color.alert_system;
        } else if (alert.isCritical()) {
            color = R.color.alert_critical;
        } else {
            color = R.color.alert_advisory;
        }
        return ContextCompat.getColor(context, color);
    }

    /**
     * Admin messages have no special case here; only the active and critical flags choose the
     * image.
     */
    public static int getEpicenterResource(Context context, boolean critical, boolean active) {
        if (!active) {
            return R.drawable.epicenter_ended;
        }
        return critical ? R.drawable.epicenter_critical : R.drawable.epicenter_advisory;
    }
}
