// Stand-in for the Places service behind PlacesClient: answers from the places.json resource (a
// few Canadian places) instead of the network.
package com.google.android.libraries.places.api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class LocalPlacesClient implements PlacesClient {

    /** Every place in the data file is in Canada. */
    private static final String COUNTRY = "CA";
    private static final int MAX_PREDICTIONS = 5;
    private static final int STATUS_NOT_FOUND = 9011;

    private final List<Place> places = new ArrayList<>();
    private final List<String> secondaryTexts = new ArrayList<>();

    /**
     * The whole resource is read and parsed here, so each Places.createClient call repeats this
     * work. A missing or malformed file ends in IllegalStateException, and an unknown type name
     * ends in IllegalArgumentException from valueOf. The Places SDK client reads no such local
     * file.
     */
    LocalPlacesClient() {
        try (InputStream in = getClass().getResourceAsStream("/places.json")) {
            if (in == null) {
                throw new IllegalStateException("places.json is not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String name = item.getString("name");
                String secondary = item.getString("secondary");
                List<Place.Type> types = new ArrayList<>();
                JSONArray typeNames = item.getJSONArray("types");
                for (int t = 0; t < typeNames.length(); t++) {
                    types.add(Place.Type.valueOf(typeNames.getString(t)));
                }
                JSONObject viewport = item.getJSONObject("viewport");
                places.add(new Place(item.getString("id"), name, name + ", " + secondary,
                        new LatLng(item.getDouble("lat"), item.getDouble("lng")),
                        new LatLngBounds(latLng(viewport.getJSONArray("sw")), latLng(viewport.getJSONArray("ne"))),
                        types));
                secondaryTexts.add(secondary);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("places.json cannot be read", e);
        }
    }

    /**
     * A place matches when every word of the query (accents and case folded) starts a word of its
     * name or secondary text, it lies in a RectangularBounds restriction, "CA" is among the
     * countries asked for (if any) and its types suit the type filter.
     */
    @NonNull
    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(@NonNull FindAutocompletePredictionsRequest request) {
        // Only the query, the countries, the type filter and a RectangularBounds location
        // restriction are read here. The session token and any other request setting have no
        // effect, whereas the Places service uses the session token to group a search's requests.
        List<AutocompletePrediction> predictions = new ArrayList<>();
        List<String> queryWords = words(request.getQuery() == null ? "" : request.getQuery());
        boolean countryAllowed = request.getCountries().isEmpty();
        for (String country : request.getCountries()) {
            countryAllowed |= COUNTRY.equalsIgnoreCase(country);
        }
        for (int i = 0; i < places.size() && countryAllowed && !queryWords.isEmpty(); i++) {
            Place place = places.get(i);
            String secondary = secondaryTexts.get(i);
            List<String> placeWords = words(place.getName() + " " + secondary);
            // Matches keep the order of places.json and the first five are returned, whereas the
            // Places service ranks its predictions by relevance.
            if (startsWords(queryWords, placeWords)
                    && (!(request.getLocationRestriction() instanceof RectangularBounds)
                        || ((RectangularBounds) request.getLocationRestriction()).contains(place.getLatLng()))
                    && suits(request.getTypeFilter(), place.getTypes())
                    && predictions.size() < MAX_PREDICTIONS) {
                predictions.add(new AutocompletePrediction(place.getId(), place.getName(), secondary, place.getTypes()));
            }
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    /** Fails with ApiException for an unknown id. Fields not asked for are left null. */
    @NonNull
    @Override
    public Task<FetchPlaceResponse> fetchPlace(@NonNull FetchPlaceRequest request) {
        // The session token on the request is not read here.
        List<Place.Field> fields = request.getPlaceFields();
        for (Place p : places) {
            if (p.getId().equals(request.getPlaceId())) {
                Place place = new Place(
                        fields.contains(Place.Field.ID) ? p.getId() : null,
                        fields.contains(Place.Field.NAME) ? p.getName() : null,
                        fields.contains(Place.Field.ADDRESS) ? p.getAddress() : null,
                        fields.contains(Place.Field.LAT_LNG) ? p.getLatLng() : null,
                        fields.contains(Place.Field.VIEWPORT) ? p.getViewport() : null,
                        fields.contains(Place.Field.TYPES) ? p.getTypes() : null);
                return Tasks.forResult(FetchPlaceResponse.newInstance(place));
            }
        }
        return Tasks.forException(new ApiException(STATUS_NOT_FOUND, "Place not found: " + request.getPlaceId()));
    }

    private static LatLng latLng(JSONArray pair) throws JSONException {
        return new LatLng(pair.getDouble(0), pair.getDouble(1));
    }

    private static List<String> words(String text) {
        String folded = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        for (String word : folded.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean startsWords(List<String> queryWords, List<String> placeWords) {
        for (String queryWord : queryWords) {
            boolean found = false;
            for (String placeWord : placeWords) {
                found |= placeWord.startsWith(queryWord);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean suits(TypeFilter filter, List<Place.Type> types) {
        if (filter == null) {
            return true;
        }
        switch (filter) {
            case GEOCODE:
                return !types.contains(Place.Type.ESTABLISHMENT);
            case ADDRESS:
                return types.contains(Place.Type.STREET_ADDRESS) || types.contains(Place.Type.ROUTE);
            case ESTABLISHMENT:
                return types.contains(Place.Type.ESTABLISHMENT);
            case CITIES:
                return types.contains(Place.Type.LOCALITY) || types.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_3);
            default: // REGIONS
                return types.contains(Place.Type.LOCALITY) || types.contains(Place.Type.SUBLOCALITY)
                        || types.contains(Place.Type.POSTAL_CODE) || types.contains(Place.Type.COUNTRY)
                        || types.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_1)
                        || types.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_2);
        }
    }
}
