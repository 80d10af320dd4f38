package com.zalvovo.alertable.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zalvovo.alertable.R;

/**
 * Opens a feedback e-mail to the support address (the string resource support_email).
 */
public class EmailHelper {

    /**
     * The body format receives the app's version, the device model and the Android version.
     */
    public static void openEmailIntent(Activity activity, int subjectRes, int bodyFormatRes) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectRes));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(bodyFormatRes), version, Build.MODEL, Build.VERSION.RELEASE));
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
