/*
 * Keeps the app's user settings in one private SharedPreferences file, and builds static lookup
 * maps of alert filter categories, types and labels from the Globals filter and label configs. One
 * lazily created instance is reached through getInstance. Its constructor opens the preferences
 * file and fills the static maps, so the maps stay empty until an instance is built. Most methods
 * are one-key getters and setters that write with apply(). Lists such as geocodes and enabled
 * filter codes are stored as comma-joined strings and split again on read. The filter preference
 * getters merge the saved enabled codes with the config maps to give one FilterPreference per
 * known category or type.
 */
package com.zalvovo.alertable.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.utils.RoamingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsManager {

    private static final String PREF_GEOCODES = "geocodes";
    private static final String PREF_LOCATION_GEOCODES = "location_geocodes";
    private static final String PREF_USER_LOCATIONS = "user_locations";
    private static final String PREF_IS_REGISTERED = "is_registered";
    private static final String WPA_ALERT = "wpa_alert";
    private static final String PREF_SAVE_PENDING = "save_pending"; // default to false
    private static final String PREF_CLEAR_FOLLOW_ME_PENDING = "clear_follow_me_pending"; // default to false
    private static final String PREF_RADAR_VISIBLE = "radar_visible";
    private static final String PREF_DETAILS_RADAR_VISIBLE = "details_radar_visible";
    private static final String PREF_ADVISORIES = "advisories"; // default to true
    private static final String PREF_WEATHER_FILTER = "weather_filter"; // default to true
    private static final String PREF_FOLLOW_ME = "follow_me"; // default to false
    private static final String PREF_EXPANDED_CATEGORY = "expanded_category"; // default to false
    private static final String PREF_STAY_CONNECTED = "stay_connected"; // default to true
    private static final String PREF_PRIORITY_SOUND = "priority_sound"; // default to false
    private static final String PREF_ADVISORY_SOUND = "advisory_sound"; // default to false
    private static final String LAST_RECORDED_LOCATION_LAT = "last_recorded_location_lat";
    private static final String LAST_RECORDED_LOCATION_LNG = "last_recorded_location_lng";
    private static final String LAST_SAVED_LOCATION_LAT = "last_saved_location_lat";
    private static final String LAST_SAVED_LOCATION_LNG = "last_saved_location_lng";
    private static final String COUNT_SIGNIFICANT_INTERACTIONS = "significant_interaction";
    private static final String COUNT_REVIEW_PROMPTS = "count_review_prompts";
    public static final String PREF_FILTER_CATEGORIES = "filter_categories";
    public static final String PREF_FILTER_TYPE_PREFERENCES = "filter_type_preferences";
    public static final String PREF_FILTER_CATEGORY_PREFERENCES = "filter_category_preferences";
    public static final String PREF_ALL_FILTER_TYPES = "all_filter_types";
    private static final String PREF_ROAMING_NOTIFICATION_SHOWN = "roaming_notification_shown";
    private static final String PREF_ALERT_NOTIFICATION_INDEX = "alert_notification_index";
    private static final String LAST_BACKGROUND_SYNC_INTERVAL = "last_background_sync_interval";
    private static final String PREF_LAST_LOCATION_DATA_UPDATE_NUMBER = "last_location_data_update_number";
    private static final String PREF_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String PREF_BACKGROUND_DATA_ENABLED = "background_data_enabled";
    private static final String PREF_SEEN_NOTIFICATION_PROMPT = "has_seen_notification_prompt";
    private static final String PREF_SEEN_BACKGROUND_PROMPT = "has_seen_background_prompt";
    private static final String PREF_ONBOARDING_COMPLETE = "onboarding_complete";

    /**
     * Maps each category name to an empty array; only its keys are read here, as the set of
     * categories offered by getFilterCategoryPreferences.
     */
    public static Map<String, String[]> filterCategories = new HashMap<>();
    /**
     * Maps each category name to a map of type name to that type's subtype codes; the type
     * preference getters read it through its key sets.
     */
    public static Map<String, Map<String, String[]>> filterTypes = new HashMap<>();
    /**
     * Maps each top-level key of the label config to a map of name to label text; getFilterLabels
     * looks the top-level key up as a language code.
     */
    public static Map<String, Map<String, String>> filterLabels = new HashMap<>();
    /**
     * The "my_preferences" file opened in MODE_PRIVATE; every getter and setter below goes through
     * it.
     */
    SharedPreferences preferences;
    private static PrefsManager instance;

    /**
     * Builds the instance on the first call only; later calls return the same object and its
     * preferences handle.
     */
    public static PrefsManager getInstance() {
        if(instance == null) {
            instance = new PrefsManager();
        }
        return instance;
    }

    /**
     * Needs AlertableApp.getInstance() to already return a Context. setupFilterOptions puts every
     * config key into the static maps again, so building a second instance overwrites entries
     * under the same keys rather than adding copies.
     */
    public PrefsManager() {
        preferences = AlertableApp.getInstance().getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
        setupFilterOptions();
    }

    /**
     * Walks the filter config as category, then type, then an array of subtype strings, and the
     * label config as key, then name, then label string. For example,
     * {"weather":{"storm":["a","b"]}} gives filterCategories {weather:[]} and filterTypes
     * {weather:{storm:[a,b]}}.
     */
    private void setupFilterOptions() {
        try {
            JSONObject filterConfigObject = new JSONObject(Globals.getFilterConfig());
            JSONArray categoriesArray = filterConfigObject.names();
            for (int a = 0; a < categoriesArray.length(); a++) {
                String categoryName = categoriesArray.getString(a);
                // The value stays an empty array; later code uses only the category key.
                filterCategories.put(categoryName, new String[]{});
                JSONObject categoryObj = filterConfigObject.getJSONObject(categoryName);
                JSONArray typesArray = categoryObj.names();
                Map<String, String[]> categoryTypes = new HashMap<>();
                for (int t = 0; t < typesArray.length(); t++) {
                    String typeName = typesArray.getString(t);
                    JSONArray subtypesArray = categoryObj.getJSONArray(typeName);
                    List<String> subtypes = new ArrayList<>();
                    for (int s = 0; s < subtypesArray.length(); s++) {
                        subtypes.add(subtypesArray.getString(s));
                    }
                    // Subtype order in each array follows the order of the JSON array.
                    categoryTypes.put(typeName, subtypes.toArray(new String[] {}));
                }
                filterTypes.put(categoryName, categoryTypes);
            }

            JSONObject labelConfigObject = new JSONObject(Globals.getFilterLabelConfig());
            JSONArray labels = labelConfigObject.names();
            for(int i = 0; i < labels.length(); i++) {
                String category = labels.getString(i);
                JSONObject categoryObject = labelConfigObject.getJSONObject(category);
                HashMap<String, String> categoryNames = new HashMap<>();
                JSONArray typeNames = categoryObject.names();
                for (int t = 0; t < typeNames.length(); t++) {
                    String name = typeNames.getString(t);
                    categoryNames.put(name, categoryObject.getString(name));
                }
                filterLabels.put(category, categoryNames);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown language falls back to the "en" entry, and the result is null if that is absent
     * too. For example, with labels for "en" and "fr", asking for "de" returns the "en" map.
     */
    public static Map<String, String> getFilterLabels(String language) {
        if(!filterLabels.containsKey(language)) {
            language = "en";
        }
        return filterLabels.get(language);
    }

    public void saveHasSeenNotificationPermissionPrompt(boolean prompt) {
        preferences.edit().putBoolean(PREF_SEEN_NOTIFICATION_PROMPT, prompt).apply();
    }

    public boolean getHasSeenNotificationPermissionPrompt() {
        return preferences.getBoolean(PREF_SEEN_NOTIFICATION_PROMPT,false);
    }

    public void saveNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(PREF_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean getNotificationsEnabled() {
        return preferences.getBoolean(PREF_NOTIFICATIONS_ENABLED,true);
    }

    public void saveBackgroundDataEnabled(boolean enabled) {
        preferences.edit().putBoolean(PREF_BACKGROUND_DATA_ENABLED, enabled).apply();
    }

    public boolean getBackgroundDataEnabled() {
        return preferences.getBoolean(PREF_BACKGROUND_DATA_ENABLED,true);
    }

    public void saveHasSeenBackgroundRestrictionPrompt(boolean prompt) {
        preferences.edit().putBoolean(PREF_SEEN_BACKGROUND_PROMPT, prompt).apply();
    }

    public boolean getHasSeenBackgroundRestrictionPrompt() {
        return preferences.getBoolean(PREF_SEEN_BACKGROUND_PROMPT,false);
    }

    public void saveOnboardingComplete(boolean complete) {
        preferences.edit().putBoolean(PREF_ONBOARDING_COMPLETE, complete).apply();
    }

    public boolean getOnboardingComplete() {
        return preferences.getBoolean(PREF_ONBOARDING_COMPLETE,false);
    }

    public void saveIsRegistered(boolean isRegistered) {
        preferences.edit().putBoolean(PREF_IS_REGISTERED, isRegistered).apply();
    }

    public boolean getIsRegistered() {
        return preferences.getBoolean(PREF_IS_REGISTERED,false);
    }

    public void saveLastBackgroundSyncInterval(int seconds) {
        preferences.edit().putInt(LAST_BACKGROUND_SYNC_INTERVAL, seconds).apply();
    }

    public int getLastBackgroundSyncInterval() {
        // The unit is seconds, as in saveLastBackgroundSyncInterval: 24*60*60 = 86400.
        return preferences.getInt(LAST_BACKGROUND_SYNC_INTERVAL, (24 * 60 * 60)); // default to 24 hours
    }

    public boolean getRadarVisible() {
        return preferences.getBoolean(PREF_RADAR_VISIBLE,false);
    }

    public boolean getDetailsRadarVisible() { return preferences.getBoolean(PREF_DETAILS_RADAR_VISIBLE,false); }

    /**
     * String.split on the empty default gives a one-element array holding an empty string, not an
     * empty array, so callers get [""] when nothing was saved.
     */
    public String[] getAllFilterTypes() {
        String saved = preferences.getString(PREF_ALL_FILTER_TYPES, "");
        return saved.split(",");
    }

    public void saveAllFilterTypes(String[] types) {
        preferences.edit().putString(PREF_ALL_FILTER_TYPES, TextUtils.join(",", types)).apply();
    }

    /**
     * Stored as, for example, "12,34". An empty list saves an empty string, which getGeocodes
     * reads back as an empty list.
     */
    public void saveGeocodes(List<Integer> geocodes) {
        preferences.edit().putString(PREF_GEOCODES, TextUtils.join(",", geocodes)).apply();
    }

    /**
     * Each comma-separated piece goes through Integer.valueOf, so a saved piece that is not a
     * decimal integer throws NumberFormatException here.
     */
    public List<Integer> getGeocodes() {
        List<Integer> geocodes = new ArrayList<>();
        String savedGeocodes = preferences.getString(PREF_GEOCODES, null);
        if(savedGeocodes == null || savedGeocodes.isEmpty()) {
            return geocodes;
        }
        String[] geocodeStrings = savedGeocodes.split(",");
        for(String geocode : geocodeStrings) {
            geocodes.add(Integer.valueOf(geocode));
        }
        return geocodes;
    }

    /**
     * Keeps the integer geocode list and the full location list in step. Geocodes are merged
     * through a set, so duplicates across locations collapse and non-numeric ones are dropped. For
     * example, locations with ["12","34"] and ["34","x"] save 12 and 34 once each, in HashSet
     * order.
     */
    public void setUserLocations(List<UserLocation> locations) {
        Set<Integer> uniqueGeocodes = new HashSet<>();
        for(UserLocation location : locations) {
            for(String geocode : location.getGeocodes()) {
                try {
                    uniqueGeocodes.add(Integer.parseInt(geocode));
                } catch (NumberFormatException e) {
                    // non-numeric geocodes are skipped
                }
            }
        }
        saveGeocodes(new ArrayList<>(uniqueGeocodes));
        // getUserLocations prefers this JSON form of the locations on read.
        preferences.edit().putString(PREF_USER_LOCATIONS, UserLocation.asJson(locations)).apply();
    }

    /**
     * Returns the stored JSON locations when there are any. Otherwise it rebuilds them from the
     * saved geocodes by looking each one up in LocationsDbManager, skipping geocodes with no
     * matching row. The rebuilt list is not written back, so the lookup repeats on every call
     * until setUserLocations is used.
     */
    public  List<UserLocation> getUserLocations(Locale locale) {
        List<UserLocation> locations = UserLocation.fromJson(preferences.getString(PREF_USER_LOCATIONS, "[]"));
        if(!locations.isEmpty()) {
            return locations;
        }
        List<Integer> geocodes = getGeocodes();
        LocationsDbManager dbManager = LocationsDbManager.getInstance();
        List<UserLocation> userLocations = new ArrayList<>();
        for(Integer geocode : geocodes) {
            Location location = dbManager.getLocationsByGeocode(String.valueOf(geocode));
            if(location != null) {
                userLocations.add(UserLocation.fromLocation(location, locale));
            }
        }
        return userLocations;
    }

    /**
     * There are three cases. If nothing was ever saved (null), every known category is enabled. A
     * saved list enables only the categories named in it. A saved empty string, written when all
     * were disabled, splits to [""] and so disables every category. Unknown codes in the saved
     * string are ignored, because iteration runs over the filterCategories keys in HashMap order.
     */
    public List<FilterPreference> getFilterCategoryPreferences() {
        List<FilterPreference> preferences = new ArrayList<>();
        String savedFilterPreferences = this.preferences.getString(PREF_FILTER_CATEGORIES, null);
        List<String> savedCategories = new ArrayList<>();
        if (savedFilterPreferences != null) {
            savedCategories = Arrays.asList(savedFilterPreferences.split(","));
        }
        for(String key : filterCategories.keySet()) {
            if(savedFilterPreferences != null) {
                preferences.add(new FilterPreference(key, savedCategories.contains(key)));
            } else {
                preferences.add(new FilterPreference(key, true));
            }
        }
        return preferences;
    }

    /**
     * Only enabled codes are written, so a category absent from the string reads back as disabled.
     * Saving an all-disabled list stores an empty string, which is not the same as never having
     * saved.
     */
    public void saveFilterCategoryPreferences(List<FilterPreference> preferences) {
        List<String> savedPreferences = new ArrayList<>();
        for(FilterPreference preference : preferences) {
            if(preference.enabled) {
                savedPreferences.add(preference.code);
            }
        }
        this.preferences.edit().putString(PREF_FILTER_CATEGORIES, TextUtils.join(",", savedPreferences)).apply();
    }

    /**
     * Reads the one saved string that all categories share, since type codes use a single key. An
     * unknown category gives an empty list, and with nothing saved every type is enabled.
     */
    public List<FilterPreference> getFilterTypePreferences(String category) {
        List<FilterPreference> preferences = new ArrayList<>();
        String savedFilterPreferences = this.preferences.getString(PREF_FILTER_TYPE_PREFERENCES, null);
        List<String> savedCategories = new ArrayList<>();
        if (savedFilterPreferences != null) {
            savedCategories = Arrays.asList(savedFilterPreferences.split(","));
        }
        if(filterTypes.containsKey(category)) {
            Set<String> types = filterTypes.get(category).keySet();
            for (String type : types) {
                if (savedFilterPreferences != null) {
                    preferences.add(new FilterPreference(type, savedCategories.contains(type)));
                } else {
                    preferences.add(new FilterPreference(type, true));
                }
            }
        }
        return preferences;
    }

    /**
     * Flattens the types of every category into one list with the same null-means-all-enabled
     * rule. A type name present in two categories appears twice, with the same enabled value both
     * times.
     */
    public List<FilterPreference> getAllFilterTypePreferences() {
        List<FilterPreference> preferences = new ArrayList<>();
        String savedFilterPreferences = this.preferences.getString(PREF_FILTER_TYPE_PREFERENCES, null);
        List<String> savedCategories = new ArrayList<>();
        if (savedFilterPreferences != null) {
            savedCategories = Arrays.asList(savedFilterPreferences.split(","));
        }
        for(String category : filterTypes.keySet()) {
            Set<String> types = filterTypes.get(category).keySet();
            for(String type : types) {
                if(savedFilterPreferences != null) {
                    preferences.add(new FilterPreference(type, savedCategories.contains(type)));
                } else {
                    preferences.add(new FilterPreference(type, true));
                }
            }
        }
        return preferences;
    }

    /**
     * Replaces the whole stored type list, so the list passed in must hold every type that should
     * stay enabled across all categories. Once a value is saved, types left out read back as
     * disabled.
     */
    public void saveFilterTypePreferences(List<FilterPreference> preferences) {
        List<String> savedPreferences = new ArrayList<>();
        for(FilterPreference preference : preferences) {
            if(preference.enabled) {
                savedPreferences.add(preference.code);
            }
        }
        this.preferences.edit().putString(PREF_FILTER_TYPE_PREFERENCES, TextUtils.join(",", savedPreferences)).apply();
    }

    /**
     * Null and empty lists both store an empty string, which getLocationGeocodes turns into an
     * empty list. The strings are joined as given, so each must parse as an integer on read.
     */
    public void saveLocationGeocodes(List<String> geocodes) {
        if(geocodes == null || geocodes.isEmpty()) {
            preferences.edit().putString(PREF_LOCATION_GEOCODES, "").apply();
        } else {
            preferences.edit().putString(PREF_LOCATION_GEOCODES, TextUtils.join(",", geocodes)).apply();
        }
    }

    /**
     * Parses the same way as getGeocodes but under the location geocode key, so a non-integer
     * piece throws NumberFormatException.
     */
    public List<Integer> getLocationGeocodes() {
        List<Integer> geocodes = new ArrayList<>();
        String savedGeocodes = preferences.getString(PREF_LOCATION_GEOCODES, null);
        if(savedGeocodes == null || savedGeocodes.isEmpty()) {
            return geocodes;
        }
        String[] geocodeStrings = savedGeocodes.split(",");
        for(String geocode : geocodeStrings) {
            geocodes.add(Integer.valueOf(geocode));
        }
        return geocodes;
    }

    public void saveExpandedCategory(boolean expanded) {
        this.preferences.edit().putBoolean(PREF_EXPANDED_CATEGORY, expanded).apply();
    }

    public boolean getExpandedCategory() {
        return this.preferences.getBoolean(PREF_EXPANDED_CATEGORY, false);
    }

    /**
     * apply() updates the in-memory preferences at once, so RoamingHelper.updateRoamingStatus, run
     * right after, can read the new follow-me value.
     */
    public void saveFollowMe(boolean use) {
        this.preferences.edit().putBoolean(PREF_FOLLOW_ME, use).apply();
        RoamingHelper.updateRoamingStatus();
    }

    public boolean getFollowMe() {
        return this.preferences.getBoolean(PREF_FOLLOW_ME, false);
    }

    public void saveAdvisoriesFilter(boolean advisories) {
        this.preferences.edit().putBoolean(PREF_ADVISORIES, advisories).apply();
    }

    public boolean getAdvisoriesPreference() {
        return this.preferences.getBoolean(PREF_ADVISORIES, true);
    }

    public void saveWeatherFilter(boolean weather) {
        this.preferences.edit().putBoolean(PREF_WEATHER_FILTER, weather).apply();
    }

    public boolean getWeatherFilter() {
        return this.preferences.getBoolean(PREF_WEATHER_FILTER, true);
    }

    /**
     * Pending flags default to false, so a flag that was never set reads as no pending work.
     */
    public void savePendingSave(boolean save) {
        preferences.edit().putBoolean(PREF_SAVE_PENDING, save).apply();
    }

    public boolean isSavePending() {
        return this.preferences.getBoolean(PREF_SAVE_PENDING,false);
    }

    public void savePendingClearFollowMeLocation(boolean clear) {
        preferences.edit().putBoolean(PREF_CLEAR_FOLLOW_ME_PENDING, clear).apply();
    }

    public boolean isPendingClearFollowMeLocation() {
        return this.preferences.getBoolean(PREF_CLEAR_FOLLOW_ME_PENDING,false);
    }

    public void savePrioritySound(boolean sound) {
        preferences.edit().putBoolean(PREF_PRIORITY_SOUND, sound).apply();
    }

    public boolean getPrioritySound() {
        return preferences.getBoolean(PREF_PRIORITY_SOUND, false);
    }

    public void saveStayConnected(boolean stayConnected) {
        preferences.edit().putBoolean(PREF_STAY_CONNECTED, stayConnected).apply();
    }

    public boolean getStayConnected() {
        return preferences.getBoolean(PREF_STAY_CONNECTED, true);
    }

    public void setCountSignificantInteractions(int count) {
        preferences.edit().putInt(COUNT_SIGNIFICANT_INTERACTIONS, count).apply();
    }

    public int getCountSignificantInteractions() {
        return preferences.getInt(COUNT_SIGNIFICANT_INTERACTIONS, 0);
    }

    /**
     * Reads, then writes: with 3 stored and add 2, it stores 5, and a negative add lowers the
     * count.
     */
    public void incrementCountSignificantInteractionsByCount(int add) {
        setCountSignificantInteractions(getCountSignificantInteractions() + add);
    }

    public void setCountReviewPrompts(int count) {
        preferences.edit().putInt(COUNT_REVIEW_PROMPTS, count).apply();
    }

    public int getCountReviewPrompts() {
        return preferences.getInt(COUNT_REVIEW_PROMPTS, 0);
    }

    public String getWpaAlert() {
        return preferences.getString(WPA_ALERT, "");
    }

    public void setWpaAlert(String wpaAlert) {
        preferences.edit().putString(WPA_ALERT, wpaAlert).apply();
    }

    /**
     * Returns 0.0F when nothing has been recorded, the same value as a stored zero.
     */
    public Float getLastRecordedLocationLatitude() {
        return preferences.getFloat(LAST_RECORDED_LOCATION_LAT, 0.0F);
    }

    /**
     * putFloat takes a primitive, so the Float argument is unboxed and must not be null.
     */
    public void saveLastRecordedLocationLatitude(Float lat) {
        preferences.edit().putFloat(LAST_RECORDED_LOCATION_LAT, lat).apply();
    }

    public Float getLastRecordedLocationLongitude() {
        return preferences.getFloat(LAST_RECORDED_LOCATION_LNG, 0.0F);
    }

    public void saveLastRecordedLocationLongitude(Float lng) {
        preferences.edit().putFloat(LAST_RECORDED_LOCATION_LNG, lng).apply();
    }

    public Float getLastSavedLocationLatitude() {
        return preferences.getFloat(LAST_SAVED_LOCATION_LAT, 0.0F);
    }

    public void saveLastSavedLocationLatitude(Float lat) {
        preferences.edit().putFloat(LAST_SAVED_LOCATION_LAT, lat).apply();
    }

    public Float getLastSavedLocationLongitude() {
        return preferences.getFloat(LAST_SAVED_LOCATION_LNG, 0.0F);
    }

    public void saveLastSavedLocationLongitude(Float lng) {
        preferences.edit().putFloat(LAST_SAVED_LOCATION_LNG, lng).apply();
    }

    public void saveAdvisorySoundPreference(boolean advisorySound) {
        preferences.edit().putBoolean(PREF_ADVISORY_SOUND, advisorySound).apply();
    }

    public boolean getAdvisorySoundPreference() {
        return this.preferences.getBoolean(PREF_ADVISORY_SOUND, false);
    }

    public void saveRadarVisible(boolean radarVisible) {
        preferences.edit().putBoolean(PREF_RADAR_VISIBLE, radarVisible).apply();
    }

    public void saveDetailsRadarVisible(boolean detailsRadarVisible) { preferences.edit().putBoolean(PREF_DETAILS_RADAR_VISIBLE, detailsRadarVisible).apply(); }

    public void saveRoamingNotificationShown(boolean shown) {
        preferences.edit().putBoolean(PREF_ROAMING_NOTIFICATION_SHOWN, shown).apply();
    }

    public boolean getRoamingNotificationShown() {
        return preferences.getBoolean(PREF_ROAMING_NOTIFICATION_SHOWN, false);
    }

    /**
     * Starts from the -1 default when nothing is stored, so the first call stores and returns 0,
     * the next 1, and so on.
     */
    public int incrementAlertNotificationIndex() {
        int index = getAlertNotificationIndex() + 1;
        preferences.edit().putInt(PREF_ALERT_NOTIFICATION_INDEX, index).apply();
        return index;
    }

    /**
     * Removing the key brings back the -1 default, so the next increment returns 0 again.
     */
    public void clearAlertNotificationIndex() {
        preferences.edit().remove(PREF_ALERT_NOTIFICATION_INDEX).apply();
    }

    public int getAlertNotificationIndex() {
        return preferences.getInt(PREF_ALERT_NOTIFICATION_INDEX, -1);
    }

    /**
     * Returns -1 when no update number has been saved yet.
     */
    public int getLastLocationDataUpdateNumber() {
        return preferences.getInt(PREF_LAST_LOCATION_DATA_UPDATE_NUMBER, -1);
    }

    public void saveLastLocationDataUpdateNumber(int number) {
        preferences.edit().putInt(PREF_LAST_LOCATION_DATA_UPDATE_NUMBER, number).apply();
    }
}
