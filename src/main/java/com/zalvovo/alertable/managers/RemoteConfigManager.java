/*
 * Creates, on the first getInstance call, one wrapper around the Firebase Remote Config instance.
 * It sets a one-hour minimum fetch interval, registers the Globals defaults and starts a
 * fetch-and-activate, and callers read values through the public remoteConfig field.
 */
package com.zalvovo.alertable.managers;

import com.zalvovo.alertable.Globals;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigManager {

    private static RemoteConfigManager instance;
    public FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) //Fetch configs at most every hour
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(Globals.remoteConfigDefaults());
        // The result is not awaited, so reads soon after construction may still see the defaults.
        remoteConfig.fetchAndActivate();
    }

    public static RemoteConfigManager getInstance() {
        if(instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

}
