/*
 * Opens the system share chooser for an alert. The text is the capitalized event name, " - " and
 * the location name, then the CAP headline and web link when they exist, each on a new line. When
 * a bitmap is given, it is written as a PNG to a fixed cache file and attached as a content URI
 * with read permission. The type then becomes image/png.
 */
package com.zalvovo.alertable.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares an alert as a picture, through the app's FileProvider, with its text.
 */
public class ShareHelper {

    public static void share(Activity activity, AlertsResponse.Alert alert, CapResponse.CapInfo info, String locationName, Bitmap bitmap) {
        // For example, "tornado warning" at "Ottawa" gives "Tornado Warning - Ottawa".
        StringBuilder text = new StringBuilder(StringUtils.capitalizeWords(alert.getEvent()))
                .append(" - ").append(locationName);
        if (info != null && info.headline != null) {
            text.append("\n").append(info.headline);
        }
        if (info != null && info.web != null) {
            text.append("\n").append(info.web);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.capitalizeWords(alert.getEvent()));
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setType("text/plain");

        if (bitmap != null) {
            File folder = new File(activity.getCacheDir(), "shared");
            // Every share writes the same file, so it replaces the picture of any earlier share.
            File file = new File(folder, "alert.png");
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // The authority must match the one the FileProvider is declared with, and the
                // cache folder must be one of the paths it exposes, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The type and URI are set only after the PNG is written. If writing fails, the
                // share goes ahead with text alone.
                intent.setType("image/png");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_alert_title)));
    }
}
