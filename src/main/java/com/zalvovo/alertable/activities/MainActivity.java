/*
 * Launcher screen. A user who has not finished onboarding is sent to OnBoardingActivity, and this
 * screen closes. Otherwise it lists the alerts held by the shared AlertsManager and opens the
 * details of a tapped one. While visible it listens on the EventBus. Each AlertsLoadedEvent
 * redraws the list from the manager's current alerts, and a connection change starts a new fetch
 * once the network is available.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.ImageMapper;
import com.zalvovo.alertable.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: a new user goes to onboarding; otherwise the current alerts for the user's places.
 */
public class MainActivity extends BaseActivity {
    private AlertsAdapter alertsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PrefsManager.getInstance().getOnboardingComplete()) {
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
            // Returning here skips the layout, so alertsAdapter stays null for this instance.
            return;
        }

        setContentView(R.layout.activity_main);
        ListView alertsList = findViewById(R.id.alerts_list);
        // The empty view is shown whenever the adapter holds no alerts.
        alertsList.setEmptyView(findViewById(R.id.empty_alerts));
        alertsAdapter = new AlertsAdapter();
        alertsList.setAdapter(alertsAdapter);
        alertsList.setOnItemClickListener((parent, view, position, id) ->
                startActivity(AlertDetailsActivity.newIntent(this, alertsAdapter.getItem(position))));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After the onboarding redirect, onStart still runs on the finishing activity; returning
        // avoids registering and using the null alertsAdapter.
        if (isFinishing()) {
            return;
        }
        EventBus.getDefault().register(this);
        // Shows what is already held first, so the list is not blank while the fetch below runs;
        // its result arrives as an AlertsLoadedEvent.
        showAlerts();
        AlertableApp.getAlertsManager().fetchAlerts();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void showAlerts() {
        // Replaces the whole contents rather than merging. ArrayAdapter notifies the list after
        // each change by default.
        alertsAdapter.clear();
        alertsAdapter.addAll(AlertableApp.getAlertsManager().getAlerts());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoadedEvent(AlertsLoadedEvent event) {
        showAlerts();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        // Keeps BaseActivity's handling of the event before adding the refetch.
        super.onConnectionChangedEvent(event);
        if (isNetworkAvailable()) {
            AlertableApp.getAlertsManager().fetchAlerts();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class AlertsAdapter extends ArrayAdapter<AlertsResponse.Alert> {
        AlertsAdapter() {
            super(MainActivity.this, R.layout.alert_list_item);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is passed in.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.alert_list_item, parent, false);
            }
            AlertsResponse.Alert alert = getItem(position);
            ImageView icon = view.findViewById(R.id.icon);
            // The icon depends on the alert's code and on its critical and active flags.
            icon.setImageResource(ImageMapper.getAlertResourceId(MainActivity.this, alert.getCode(), alert.isCritical(), alert.isActive()));
            icon.setBackgroundColor(ImageMapper.getAlertImageBackgroundColor(MainActivity.this, alert));
            ((TextView) view.findViewById(R.id.title)).setText(StringUtils.capitalizeWords(alert.getEvent()));
            ((TextView) view.findViewById(R.id.sub_title)).setText(AlertableApp.getAlertsManager().getAlertLocationName(alert));
            return view;
        }
    }
}
