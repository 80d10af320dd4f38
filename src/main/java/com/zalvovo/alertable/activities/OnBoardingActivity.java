/*
 * First-run screen built on LocationActivity. It keeps its own copy of the user's places, seeded
 * from saved preferences and replaced on each change from the fragment. Only Next writes that list
 * to preferences, marks onboarding complete, sends preferences to the server and opens
 * MainActivity. It then finishes, so Back does not return here.
 */
package com.zalvovo.alertable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.RemotePrefsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * First run: the user picks places; Next saves them, finishes onboarding and registers.
 */
public class OnBoardingActivity extends LocationActivity {
    private Button nextButton;
    private List<UserLocation> userLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, so the list exists before the parent creates the places
        // fragment.
        userLocations = new ArrayList<>(PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage())));
        super.onCreate(savedInstanceState);
        nextButton = findViewById(R.id.next_button);
        nextButton.setVisibility(View.VISIBLE);
        // Next starts disabled when no places were saved; setNextButtonEnabled lets other code
        // change that.
        nextButton.setEnabled(!userLocations.isEmpty());
        nextButton.setOnClickListener(v -> onNextClick());
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    @Override
    public void onUserLocationsChanged(List<UserLocation> userLocations) {
        // Copied, so later changes to the caller's list do not alter what Next saves.
        this.userLocations = new ArrayList<>(userLocations);
    }

    private void onNextClick() {
        PrefsManager prefs = PrefsManager.getInstance();
        prefs.setUserLocations(userLocations);
        prefs.saveOnboardingComplete(true);
        RemotePrefsManager.getInstance().saveRemotePreferences(true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
