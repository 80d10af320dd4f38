package com.zalvovo.alertable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * App-wide settings. The server address is the system property "alertable.server" (default
 * http://localhost:8080/, where the server replacement in stubs/server listens); every other
 * address is built on it. The radar WMS address is the property "alertable.wms".
 */
public class Globals {

    /**
     * Southwest and northeast corners of Canada, for the Places search.
     */
    public static final RectangularBounds LOCATION_SEARCH_BOUNDS = RectangularBounds.newInstance(new LatLng(41.6, -141.1), new LatLng(83.2, -52.6));

    /**
     * A Places prediction must name one of these to be offered.
     */
    public static final String[] LOCATIONS_MUST_CONTAIN = {"Canada"};

    public static String locationDataUpdatesUrl = getServerUrl() + "locations/updates.json";

    public static String getServerUrl() {
        return System.getProperty("alertable.server", "http://localhost:8080/");
    }

    public static String getWmsUrl() {
        return System.getProperty("alertable.wms", "https://geo.weather.gc.ca/geomet");
    }

    /**
     * The two-digit province code this edition is limited to; null for the whole country.
     */
    public static String locationPrefix() {
        return null;
    }

    public static String getPreferredLanguage() {
        return Locale.getDefault().getLanguage().equals("fr") ? "fr" : "en";
    }

    public static String getFilterConfig() {
        return readRaw(R.raw.filter_config);
    }

    public static String getFilterLabelConfig() {
        return readRaw(R.raw.filter_labels);
    }

    public static String getAboutAlertJsonUrlEn() {
        return getServerUrl() + "criteria/en.json";
    }

    public static String getAboutAlertJsonUrlFr() {
        return getServerUrl() + "criteria/fr.json";
    }

    public static String getFaqUrl() {
        return getServerUrl() + "faq.html";
    }

    public static String getAlertableLogosUrlPath() {
        return "/logos/";
    }

    /**
     * Extra search suggestions by id, each with title, subtitle and codes; none in this edition.
     */
    public static String getCustomLocationSuggestions() {
        return "{}";
    }

    public static Map<String, Object> remoteConfigDefaults() {
        return new HashMap<>();
    }

    private static String readRaw(int resId) {
        InputStream stream = AlertableApp.getInstance().getResources().openRawResource(resId);
        return new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
    }
}
