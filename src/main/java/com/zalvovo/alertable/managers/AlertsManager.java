/*
 * Loads the alerts for the user's saved geocodes, and for the follow-me geocodes when follow me is
 * on, through the API service. It then requests one CAP document for each alert and keeps the
 * documents keyed by alert id. Results are announced on the default EventBus: first one
 * AlertsLoadedEvent, then one CapLoadedEvent for each CAP that arrives. Static tables map
 * two-digit province codes to English names, French names and abbreviations. These back the static
 * helpers for abbreviations and for turning a province name into its official name.
 */
package com.zalvovo.alertable.managers;

import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.utils.StringUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the current alerts for the user's places and their CAP documents.
 */
public class AlertsManager {
    /**
     * Log tag cut to the 23-character limit by getTAG.
     */
    private static final String TAG = StringUtils.getTAG(AlertsManager.class);

    /**
     * Two-digit province and territory codes to English names.
     */
    public static final Map<String, String> provinceOrTerritoryCodes = new LinkedHashMap<>();
    /**
     * Keyed by the same two-digit codes as provinceOrTerritoryCodes, and filled together with it
     * by addProvince.
     */
    private static final Map<String, String> provinceFrenchNames = new HashMap<>();
    private static final Map<String, String> provinceAbbreviations = new HashMap<>();

    static {
        // A LinkedHashMap keeps the insertion order, so canonicalizeProvinceName checks the
        // provinces in this order.
        addProvince("10", "Newfoundland and Labrador", "Terre-Neuve-et-Labrador", "NL");
        addProvince("11", "Prince Edward Island", "Île-du-Prince-Édouard", "PE");
        addProvince("12", "Nova Scotia", "Nouvelle-Écosse", "NS");
        addProvince("13", "New Brunswick", "Nouveau-Brunswick", "NB");
        addProvince("24", "Quebec", "Québec", "QC");
        addProvince("35", "Ontario", "Ontario", "ON");
        addProvince("46", "Manitoba", "Manitoba", "MB");
        addProvince("47", "Saskatchewan", "Saskatchewan", "SK");
        addProvince("48", "Alberta", "Alberta", "AB");
        addProvince("59", "British Columbia", "Colombie-Britannique", "BC");
        addProvince("60", "Yukon", "Yukon", "YT");
        addProvince("61", "Northwest Territories", "Territoires du Nord-Ouest", "NT");
        addProvince("62", "Nunavut", "Nunavut", "NU");
    }

    /**
     * Writes one code into all three maps, so every code has an English name, a French name and an
     * abbreviation.
     */
    private static void addProvince(String code, String name, String nom, String abbreviation) {
        provinceOrTerritoryCodes.put(code, name);
        provinceFrenchNames.put(code, nom);
        provinceAbbreviations.put(code, abbreviation);
    }

    /**
     * Set in fetchAlerts and cleared when the alerts request ends either way. hasRequestedAlerts
     * stays true once any request has started.
     */
    public boolean isLoadingAlerts = false;
    public boolean hasRequestedAlerts = false;

    /**
     * Replaced as a whole by each successful response, and never changed in place here.
     */
    private List<AlertsResponse.Alert> alerts = new ArrayList<>();
    /**
     * CAP documents keyed by alert id. Entries from earlier fetches are not removed.
     */
    private final Map<String, CapResponse> caps = new HashMap<>();

    /**
     * Asks for the alerts of the saved geocodes, and of the follow-me location's geocodes when
     * follow me is on. Posts AlertsLoadedEvent, then a CapLoadedEvent for each CAP document.
     */
    public void fetchAlerts() {
        // The flags are set before the asynchronous call, so callers see the load as running at
        // once.
        isLoadingAlerts = true;
        hasRequestedAlerts = true;

        PrefsManager prefs = PrefsManager.getInstance();
        List<Integer> geocodes = prefs.getGeocodes();
        if (prefs.getFollowMe()) {
            // Follow-me geocodes are appended after the saved ones, and duplicates stay in the
            // list.
            geocodes.addAll(prefs.getLocationGeocodes());
        }

        // The geocodes are sent as one comma-joined string, for example [35, 24] becomes "35,24",
        // together with the device's Firebase token.
        ApiManager.getInstance().getService().getAlerts(FirebaseInstanceId.getInstance().getToken(), TextUtils.join(",", geocodes)).enqueue(new Callback<AlertsResponse>() {
            @Override
            public void onResponse(Call<AlertsResponse> call, Response<AlertsResponse> response) {
                isLoadingAlerts = false;
                // A failed HTTP status, an empty body or a body without entries each count as a
                // failed load, and the previous alerts stay.
                if (!response.isSuccessful() || response.body() == null || response.body().entries == null) {
                    EventBus.getDefault().post(new AlertsLoadedEvent(false));
                    return;
                }
                alerts = response.body().entries;
                // The loaded event goes out before any CAP request, so subscribers see the alert
                // list first and the CAP details afterwards.
                EventBus.getDefault().post(new AlertsLoadedEvent(true));
                // The CAP requests run at the same time, so their CapLoadedEvents may arrive in
                // any order.
                for (AlertsResponse.Alert alert : alerts) {
                    fetchCap(alert);
                }
            }

            @Override
            public void onFailure(Call<AlertsResponse> call, Throwable t) {
                // A network failure also ends the loading state, so isLoadingAlerts is never left
                // true.
                isLoadingAlerts = false;
                Log.d(TAG, "Callback<AlertsResponse> onFailure: " + t.getMessage());
                EventBus.getDefault().post(new AlertsLoadedEvent(false));
            }
        });
    }

    /**
     * Fetches one alert's CAP document from its capLink. Only a successful, non-empty response is
     * stored and announced, so a failure leaves getCap returning null for that alert.
     */
    private void fetchCap(final AlertsResponse.Alert alert) {
        ApiManager.getInstance().getService().getCap(alert.capLink).enqueue(new Callback<CapResponse>() {
            @Override
            public void onResponse(Call<CapResponse> call, Response<CapResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The document is stored before the event is posted, so subscribers can
                    // already read it through getCap.
                    caps.put(alert.getId(), response.body());
                    EventBus.getDefault().post(new CapLoadedEvent(alert, response.body()));
                }
            }

            @Override
            public void onFailure(Call<CapResponse> call, Throwable t) {
                Log.d(TAG, "Callback<CapResponse> onFailure: " + t.getMessage());
            }
        });
    }

    public List<AlertsResponse.Alert> getAlerts() {
        return alerts;
    }

    /**
     * Searches the current alerts in order and returns the first one whose id equals the given id.
     * Alerts without an id are skipped, and null comes back when nothing matches.
     */
    public AlertsResponse.Alert getAlertById(String id) {
        for (AlertsResponse.Alert alert : alerts) {
            if (alert.getId() != null && alert.getId().equals(id)) {
                return alert;
            }
        }
        return null;
    }

    /**
     * null until that alert's CAP request has succeeded.
     */
    public CapResponse getCap(AlertsResponse.Alert alert) {
        return caps.get(alert.getId());
    }

    /**
     * The alert's area names in the alert's language, joined by ", ".
     */
    public String getAlertLocationName(AlertsResponse.Alert alert) {
        // Each area's name is read in the alert's own language. An alert without areas gives an
        // empty string.
        List<String> names = new ArrayList<>();
        if (alert.area != null) {
            for (AlertsResponse.Area area : alert.area) {
                names.add(area.getName(alert.getAlertLanguage()));
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Only the first two characters count, so "3520005" becomes "35", which gives "ON". Codes that
     * are null, shorter than two characters or unknown give null.
     */
    public static String provinceAbbreviationForCode(String code) {
        if (code == null || code.length() < 2) {
            return null;
        }
        return provinceAbbreviations.get(code.substring(0, 2));
    }

    /**
     * The official name, in the locale's language, of the province or territory that the name
     * means in either language, accents and case aside; other names come back unchanged.
     */
    public static String canonicalizeProvinceName(String name, Locale locale) {
        // The name is folded once, then compared with the folded English and French name of each
        // province. For example, "quebec" matches "Québec".
        String folded = fold(name);
        for (Map.Entry<String, String> entry : provinceOrTerritoryCodes.entrySet()) {
            String nom = provinceFrenchNames.get(entry.getKey());
            if (folded.equals(fold(entry.getValue())) || folded.equals(fold(nom))) {
                // A French locale gets the French name, and any other locale gets the English one.
                return locale.getLanguage().equals("fr") ? nom : entry.getValue();
            }
        }
        return name;
    }

    /**
     * NFD splits each accented letter into a base letter and a combining mark. The marks are
     * non-ASCII and are removed, then the text is lower-cased, so "Île-du-Prince-Édouard" becomes
     * "ile-du-prince-edouard".
     */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Earthquakes are recognised by their English event name, whatever code they were sent with.
     */
    public static String correctEventCode(String code, String eventEn) {
        // The name is matched ignoring case, so "EARTHQUAKE" with any code gives "earthquake".
        // Without an English event name, the code is returned unchanged.
        if (eventEn != null && eventEn.equalsIgnoreCase("earthquake")) {
            return "earthquake";
        }
        return code;
    }
}
