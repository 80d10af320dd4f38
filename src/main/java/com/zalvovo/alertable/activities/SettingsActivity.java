/*
 * Settings screen. Each switch saves its preference at once and then sends preferences to the
 * server. The rows below open the places, alert-type and FAQ screens. The three plain switches
 * share bindSwitch. Follow me is handled on its own, because turning it on may first need a
 * location permission request, answered in onRequestPermissionsResult. Turning follow me on saves
 * it, starts location updates and records the latest location. Turning it off saves that, stops
 * updates, and flags the stored location to be cleared locally and on the server.
 */
package com.zalvovo.alertable.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.location.LocationRequestHelper;
import com.zalvovo.alertable.location.LocationResultHelper;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Follow me, advisories and sounds, each saved and sent at once; links to places, alert types and
 * the FAQ.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Lets onRequestPermissionsResult tell this request apart from any other.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    private CompoundButton followMeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_main);

        final PrefsManager prefs = PrefsManager.getInstance();

        followMeSwitch = findViewById(R.id.follow_me_switch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // count as a user change.
        followMeSwitch.setChecked(prefs.getFollowMe());
        followMeSwitch.setOnCheckedChangeListener(this::onFollowMeChanged);

        bindSwitch(R.id.advisories_switch, prefs.getAdvisoriesPreference(), prefs::saveAdvisoriesFilter);
        bindSwitch(R.id.priority_sound_switch, prefs.getPrioritySound(), prefs::savePrioritySound);
        bindSwitch(R.id.advisory_sound_switch, prefs.getAdvisorySoundPreference(), prefs::saveAdvisorySoundPreference);

        findViewById(R.id.settings_locations).setOnClickListener(v -> startActivity(new Intent(this, SettingsLocationsActivity.class)));
        findViewById(R.id.settings_alert_types).setOnClickListener(v -> startActivity(new Intent(this, AlertFiltersActivity.class)));
        findViewById(R.id.settings_faq).setOnClickListener(v -> startActivity(FAQActivity.newIntent(this)));
    }

    /**
     * Lets bindSwitch take any of the PrefsManager save methods as a method reference.
     */
    private interface Setter {
        void save(boolean value);
    }

    private void bindSwitch(int id, boolean value, final Setter setter) {
        CompoundButton button = findViewById(id);
        // Set before the listener, so showing the stored value neither saves nor sends.
        button.setChecked(value);
        button.setOnCheckedChangeListener((view, checked) -> {
            setter.save(checked);
            // Sent after every local save, so the server receives the updated preferences on each
            // toggle.
            RemotePrefsManager.getInstance().saveRemotePreferences();
        });
    }

    private void onFollowMeChanged(CompoundButton view, boolean checked) {
        if (!checked) {
            disableFollowMe();
        } else if (hasLocationPermission()) {
            enableFollowMe();
        } else {
            // The switch stays on while the system dialog is shown; the answer is handled in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return;
        }
        // Checks the permission again instead of reading grantResults, so granting only coarse
        // location still enables follow me.
        if (hasLocationPermission()) {
            enableFollowMe();
        } else {
            // Refused: the switch goes back off without touching the saved setting.
            followMeSwitch.setOnCheckedChangeListener(null);
            followMeSwitch.setChecked(false);
            // The listener is reattached so later taps are handled again.
            followMeSwitch.setOnCheckedChangeListener(this::onFollowMeChanged);
        }
    }

    private void enableFollowMe() {
        PrefsManager.getInstance().saveFollowMe(true);
        // Starts ongoing updates and also asks for the current location at once, then records the
        // last location.
        new LocationRequestHelper(this).requestLocationUpdates();
        LocationRequestHelper.getLastLocationNow(this);
        LocationResultHelper.saveLastLocation();
    }

    private void disableFollowMe() {
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.saveFollowMe(false);
        new LocationRequestHelper(this).removeLocationUpdates();
        // Flags the location for clearing before asking the server to clear it.
        prefs.savePendingClearFollowMeLocation(true);
        RemotePrefsManager.getInstance().clearRemoteFollowMeLocation();
    }

    // Subscribed while visible, so BaseActivity's offline snack bar and pending save work here.
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
