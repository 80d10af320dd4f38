/*
 * Shared base for the app's screens. It colors the title, watches connectivity while the screen is
 * resumed, keeps the event-bus subscription, and shows a top snackbar when offline. A broadcast
 * receiver, active from onResume to onPause, compares current connectivity with a static flag
 * shared by all screens. On a change it posts ConnectionChangedEvent, which this class's own
 * handler receives, and when back online it sends any preference save that was flagged while
 * offline. onRemotePrefsEvent sets that flag when a remote-preferences event arrives without a
 * connection.
 */
package com.zalvovo.alertable.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidadvance.topsnackbar.TSnackbar;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.events.RemotePrefsEvent;
import com.zalvovo.alertable.fcm.NotificationHelper;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so every screen shares it and a change seen by one screen is not reported again by
     * the next. It starts true, so the first broadcast received while offline counts as a change:
     * false differs from true, the event is posted and the flag becomes false.
     */
    private static boolean previouslyNetworkAvailable = true;

    /**
     * Last snackbar shown; hideSnackBar dismisses only this one.
     */
    protected TSnackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-applies the title through the override below so the toolbar-colored markup is used
        // from the start.
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        // Title drawn in the toolbar text color.
        if (getSupportActionBar() != null) {
            // Wraps the title in a font tag whose color attribute is the toolbar text color
            // resource value; screens without a support action bar fall back to the plain title.
            getSupportActionBar().setTitle(
                    Html.fromHtml("<font color=\"" + getResources().getColor(R.color.toolbarText) + "\">" + title + "</font>"));
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Does nothing while offline. Once online, it sends a pending save, clears the pending flag
     * and removes the offline snackbar.
     */
    private void checkPendingPreferenceSave() {
        if (isNetworkAvailable()) {
            // normally preferences are only saved when changed, but need to save in case something has changed while offline
            if (PrefsManager.getInstance().isSavePending()) {
                RemotePrefsManager.getInstance().saveRemotePreferences();
                PrefsManager.getInstance().savePendingSave(false);
            }
            hideSnackBar();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as well as when one exists but is
        // not connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    public void showSnackBar(String message) {
        // Indefinite duration: the bar stays until hideSnackBar dismisses it.
        snackbar = TSnackbar.make(findViewById(android.R.id.content), message, TSnackbar.LENGTH_INDEFINITE);
        snackbar.setMaxWidth(3000);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(R.color.grey_80));
        TextView textView = snackBarView.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
        textView.setMaxLines(2);
        // setTextAlignment exists only from API 17; older devices center the text with gravity
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        snackbar.show();
    }

    public void hideSnackBar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /*
     * BroadcastReceiver to handle changes in connection state.  Will alert listeners by
     * posting a ConnectionChangedEvent if the availability of an internet connection has
     * changed.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on a change against the shared flag, then stores a fresh reading as the
            // new baseline.
            if (isNetworkAvailable() != previouslyNetworkAvailable) {
                EventBus.getDefault().post(new ConnectionChangedEvent());
                checkPendingPreferenceSave();
                previouslyNetworkAvailable = isNetworkAvailable();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so connectivity is only watched while the screen
        // is in front.
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The handlers below need the event bus. Screens that register themselves in onStart are
        // left as they are; the others stay registered until onDestroy. A screen that finished in
        // onCreate is still resumed by the host and must not listen.
        if (!isFinishing() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Record whether notifications are enabled and sync preferences when that changed
        // or the device is not registered yet.
        boolean previousNotificationsEnabled = PrefsManager.getInstance().getNotificationsEnabled();
        boolean newNotificationsEnabled = NotificationHelper.areNotificationsEnabled(getApplicationContext());
        PrefsManager.getInstance().saveNotificationsEnabled(newNotificationsEnabled);

        // A device not yet registered triggers a save on every resume until the registration flag
        // is set.
        if (!PrefsManager.getInstance().getIsRegistered() ||
                previousNotificationsEnabled != newNotificationsEnabled) {
            RemotePrefsManager.getInstance().saveRemotePreferences();
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because screens that unregister in onStop are no longer registered here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was already unregistered
        }
    }

    /**
     * MAIN thread mode runs the handler on the UI thread, which the snackbar calls require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemotePrefsEvent(RemotePrefsEvent event) {
        // Offline, the save is only marked as pending; checkPendingPreferenceSave sends it once
        // the receiver sees the connection return.
        if (isNetworkAvailable()) {
            hideSnackBar();
        } else {
            showConnectionChangedSnackBar();
            PrefsManager.getInstance().savePendingSave(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        if (isNetworkAvailable()) {
            hideSnackBar();
        } else {
            showConnectionChangedSnackBar();
        }
    }

    private void showConnectionChangedSnackBar() {
        // Chooses the message by screen type: the three settings screens ask the user to reconnect
        // to save, the alert-details screen gets its own text, and every other screen gets the
        // generic message.
        int id = (this instanceof SettingsActivity || this instanceof SettingsLocationsActivity || this instanceof AlertFiltersActivity)
                ? R.string.reconnect_to_save_settings
                : this instanceof AlertDetailsActivity ? R.string.no_connection_message_details
                : R.string.no_connection_message;
        showSnackBar(getString(id));
    }
}
