/*
 * Copies settings from earlier preference keys into PrefsManager while onboarding is incomplete,
 * and supplies fixed maps of alert type keys. The copy reads the default SharedPreferences and
 * carries over the info-alerts, use-location and area-code choices. Onboarding is marked complete
 * only when the area codes yield at least one geocode; in every other case the copy runs again on
 * the next call.
 */
package com.zalvovo.alertable.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrefsInitializer {
    private static final String PREF_NOTIFICATION_AREA_SGCCODES = "notification_area_sgccodes";
    private static final String V1_PREF_ALL_LOCATIONS = "pref_all_locations";
    private static final String V1_PREF_USE_LOCATION = "pref_useLocation";
    private static final String V1_PREF_INFO_ALERTS = "pref_infoAlerts";

    public static void initializePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlertableApp.getInstance());
        PrefsManager pmgr = PrefsManager.getInstance();

        // Has Onboarding been completed (to avoid doing this migration again later).
        // Load previous version preferences if onboarding isn't complete (should only be done once).
        if (! pmgr.getOnboardingComplete()) {
            Boolean v1PrefShowInfo = prefs.getBoolean(V1_PREF_INFO_ALERTS, true);
            // Only a stored false changes anything; a missing key defaults to true and leaves the
            // advisories filter untouched.
            if (! v1PrefShowInfo) {
                pmgr.saveAdvisoriesFilter(false);
            }
            Boolean v1PrefUseLocation = prefs.getBoolean(V1_PREF_USE_LOCATION, false);
            // Follow-me is only ever switched on here, never off.
            if (v1PrefUseLocation) {
                pmgr.saveFollowMe(true);
            }

            // restore geocodes (sgccodes in v1)
            Set<String> v1SgcCodes = prefs.getStringSet(PREF_NOTIFICATION_AREA_SGCCODES, new HashSet<String>());
            HashSet<String> sgcCodes = new HashSet<>(v1SgcCodes);
            List<Integer> geocodes = new ArrayList<>();
            if (sgcCodes.size() > 0) {
                for (String codes: sgcCodes) {
                    if (codes != null) {
                        String[] codeList = codes.split(",");
                        for(String code: codeList) {
                            // Each stored string may hold several comma-separated codes. Pieces of
                            // four characters or fewer are skipped and unparsable ones are
                            // ignored, so "3506008,35" yields only 3506008.
                            if (code.length() > 4) {
                                try {
                                    geocodes.add(Integer.parseInt(code));
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
                if (geocodes.size() > 0) {
                    pmgr.saveGeocodes(geocodes);
                    pmgr.saveOnboardingComplete(true);
                }
            } else  {
                // check for alert all areas
                Boolean v1PrefAllLocations = prefs.getBoolean(V1_PREF_ALL_LOCATIONS, false);
                // Used only when no area codes were stored. It saves the location prefix as the
                // sole geocode but does not mark onboarding complete.
                if (v1PrefAllLocations) {
                    // all locations
                    if (Globals.locationPrefix() != null) {
                        geocodes.add(Integer.parseInt(Globals.locationPrefix()));
                        pmgr.saveGeocodes(geocodes);
                    }
                }
            }
        }
    }

    /**
     * Natural and weather types are empty; each call returns a new, empty map.
     */
    public static HashMap<String, String[]> getNaturalTypes() {
        return new HashMap<>();
    }

    public static HashMap<String, String[]> getWeatherTypes() {
        return new HashMap<>();
    }

    public static HashMap<String, String[]> getHealthTypes() {
        HashMap<String, String[]> types = new HashMap<>();
        // Each health key maps to a one-element array that holds the same string.
        types.put("airquality", new String[] {"airquality"});
        types.put("drinkingwate", new String[] {"drinkingwate"});
        return types;
    }
}
