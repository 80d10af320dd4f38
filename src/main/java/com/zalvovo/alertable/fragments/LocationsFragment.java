/*
 * Lets the user search for places, turn a chosen place into a saved location, keep those locations
 * in a name-sorted list and draw each one on a Google map. Typing in the search view goes to
 * programmaticPlacePredictions, which offers matches from the local location database first and
 * falls back to Places autocomplete. A selection is resolved through
 * onPlacesLocationPredictionSelection, the app's geocode API and onUserLocationResolved into a
 * UserLocation that addUserLocation stores and draws. mUserLocations is shared with the recycler
 * adapter and reported to the host LocationActivity. The marker and polygon lists mirror what is
 * on the map and are matched by the tag from annotationIdForLocation. onAttach must run before any
 * list change, setPlacesClient before a remote search, and drawing waits for onMapReady, which
 * reloads every saved location.
 */
package com.zalvovo.alertable.fragments;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.LocationActivity;
import com.zalvovo.alertable.activities.OnBoardingActivity;
import com.zalvovo.alertable.activities.UserLocationActivity;
import com.zalvovo.alertable.adapters.LocationPredictionsAdapter;
import com.zalvovo.alertable.adapters.UserLocationsRecyclerAdapter;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.ApiService;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.GeocodeResponseItem;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.LocationsDbManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.model.Location;
import com.zalvovo.alertable.utils.LabelProvider;
import com.zalvovo.alertable.utils.StringUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class LocationsFragment extends Fragment implements OnMapReadyCallback, LocationPredictionsAdapter.OnLocationPredictionSelectedListener {

    static final String TAG = StringUtils.getTAG(LocationsFragment.class);

    /**
     * Separates the location name from its joined geocodes in overlay tags; for example, name
     * "Town" with geocodes ["12","345"] gives "Town|geocodes:12345", and geocodesFromAnnotationId
     * reads back "12345".
     */
    final static String codesTagDelimiter = "|geocodes:";

    /**
     * Stays null if UserLocationActivity.newLabelProvider throws in onCreateView; it is passed to
     * the recycler adapter either way.
     */
    protected LabelProvider mLabelProvider;
    /**
     * Holds both kinds of prediction, local database matches and wrapped Places results, and hands
     * the chosen one back through onLocationPredictionSelected.
     */
    LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter mPredictionsAdapter;
    @BindView(R.id.instructions)
    TextView instructionsView;
    @BindView(R.id.add_location_instruction)
    TextView addLocationInstructions;
    @BindView(R.id.delete_location_instruction)
    TextView deleteLocationInstructions;
    @BindView(R.id.linear_layout)
    LinearLayout linearLayout;
    @BindView(R.id.nested_scroll_view)
    NestedScrollView scrollView;
    @BindView(R.id.transparent_image)
    ImageView transparentImage;
    @BindView(R.id.added_list)
    RecyclerView addedRecyclerView;
    /**
     * Built over mUserLocations; every add, remove or re-sort of that list here is followed by
     * notifyDataSetChanged so the rows follow it.
     */
    UserLocationsRecyclerAdapter mUserLocationsAdapter;
    /**
     * Injected through setPlacesClient; while it is null, programmaticPlacePredictions shows only
     * local database matches.
     */
    private PlacesClient mPlacesClient;
    /**
     * Replaced each time the search field gains focus, so all autocomplete requests made while the
     * field is focused share one session, and the adapter returns it for the later fetchPlace.
     */
    private AutocompleteSessionToken mToken;
    private Set<String> mLocationSuggestionKeys;
    @BindView(R.id.location_list)
    ListView locationList;
    @BindView(R.id.empty_locations)
    TextView emptyLocations;
    @BindView(R.id.location_search)
    SearchView searchView;
    @BindView(R.id.title)
    TextView titleView;
    /**
     * Told true when the search field gains focus and false when it loses it.
     */
    private OnKeyboardShownListener onKeyboardShownListener;
    private GoogleMap googleMap;
    /**
     * The three lists track every overlay this fragment adds, each tagged with
     * annotationIdForLocation, so removeLocationOverlays can find a location's overlays and
     * onConnectionChangedEvent can empty them after googleMap.clear(). Markers in mPolygonMarkers
     * have their visibility driven by zoom in onMapReady; markers in mMarkers keep theirs.
     */
    private final List<Marker> mPolygonMarkers = new ArrayList<>();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private HashMap<String, LocationSuggestion> mCustomLocationSuggestions;
    /**
     * Set in onAttach by casting the context, so the host must be a LocationActivity; it is also
     * told of every change to mUserLocations.
     */
    private LocationActivity activity;

    /**
     * Kept sorted by name and free of entries equal to one already present, because
     * addUserLocation is the only place that adds to it.
     */
    protected List<UserLocation> mUserLocations = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_on_boarding_locations, container, false);
        // Binding must come first, because every @BindView field used below is null until
        // ButterKnife.bind runs.
        ButterKnife.bind(this, view);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Searchable info is attached only when the system service really is a SearchManager;
            // the listeners below work without it.
            Object service = activity.getSystemService(Context.SEARCH_SERVICE);
            if (service instanceof SearchManager) {
                SearchableInfo info = ((SearchManager) service).getSearchableInfo(activity.getComponentName());

                searchView.setSearchableInfo(info);
            }
        }
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.location_search_hint));
        // Submitting returns false and so leaves the default handling in place; every change of
        // text runs a fresh query, and an empty text clears the predictions.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                getLocations(s);
                return true;
            }
        });
        // Gaining focus shows the prediction list, starts a new session token and queries the text
        // already in the field. Losing focus hides both the list and its empty view.
        searchView.setOnQueryTextFocusChangeListener((view1, fieldHasFocus) -> {
            if (fieldHasFocus) {
                locationList.setVisibility(View.VISIBLE);
                mToken = AutocompleteSessionToken.newInstance();
                getLocations(searchView.getQuery().toString());
                if (onKeyboardShownListener != null) {
                    onKeyboardShownListener.onKeyboardShown(true);
                }
            } else {
                getActivity().runOnUiThread(() -> {
                    locationList.setVisibility(View.GONE);
                    emptyLocations.setVisibility(View.GONE);
                });
                if (onKeyboardShownListener != null) {
                    onKeyboardShownListener.onKeyboardShown(false);
                }
            }

            // The options menu is rebuilt on every focus change so it can reflect whether a search
            // is active.
            if (activity != null) activity.invalidateOptionsMenu();
        });

        // requireNonNull makes a missing context fail here with a NullPointerException instead of
        // later inside the adapter.
        mPredictionsAdapter = new LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter(Objects.requireNonNull(getContext()), this);
        locationList.setAdapter(mPredictionsAdapter);

        Collections.sort(mUserLocations, (ul1, ul2) -> ul1.getName().compareTo(ul2.getName()));

        // The TypeToken keeps the generic map type, which erasure would otherwise lose, so Gson
        // builds LocationSuggestion values rather than plain maps.
        Type mapType = new TypeToken<HashMap<String, LocationSuggestion>>() {
        }.getType();
        this.mCustomLocationSuggestions = new Gson().fromJson(Globals.getCustomLocationSuggestions(), mapType);
        this.mLocationSuggestionKeys = this.mCustomLocationSuggestions.keySet();

        // A failure to build the label provider is only printed, so the view still opens with
        // mLabelProvider left null.
        try {
            this.mLabelProvider = UserLocationActivity.newLabelProvider(getResources());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Row clicks go to the subclass's onUserLocationClick. Removing a row drops the location
        // and its overlays, then refreshes the next button and the menu.
        mUserLocationsAdapter = new UserLocationsRecyclerAdapter(getContext(), mUserLocations, mLabelProvider, new UserLocationsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, UserLocation userLocation) {
                onUserLocationClick(position, userLocation);

            }

            @Override
            public void onItemRemove(int position, UserLocation userLocation) {
                removeUserLocation(userLocation);
                setNextButtonEnabled();
                if (activity != null) activity.invalidateOptionsMenu();
            }

            @Override
            public void onCheckChanged(int position, UserLocation userLocation) {
                if (activity != null) activity.invalidateOptionsMenu();
            }

        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        addedRecyclerView.setLayoutManager(linearLayoutManager);
        addedRecyclerView.setAdapter(mUserLocationsAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(addedRecyclerView.getContext(), linearLayoutManager.getOrientation());
        addedRecyclerView.addItemDecoration(dividerItemDecoration);
        // Turning off nested scrolling lets the list scroll as part of the outer NestedScrollView
        // instead of on its own.
        addedRecyclerView.setNestedScrollingEnabled(false);

        // The map arrives later through onMapReady; until then addUserLocation lists locations
        // without drawing them.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment instanceof SupportMapFragment) {
            ((SupportMapFragment) mapFragment).getMapAsync(this);
        }

        // The transparent image lies over the map. On down and move it stops the scroll view from
        // taking the gesture and returns false so the touch reaches the map, which can then pan.
        // On up it lets the scroll view intercept again and consumes the event.
        transparentImage.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Disallow NestedScrollView to intercept touch events.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    // Disable touch on transparent view
                    return false;

                case MotionEvent.ACTION_UP:
                    // Allow NestedScrollView to intercept touch events.
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return true;

                default:
                    return true;
            }
        });

        // At this point the map is normally not ready yet, so this only fills the list; onMapReady
        // calls setLocations again to draw.
        setLocations();

        // Both views start hidden and only appear through the focus listener above.
        locationList.setEmptyView(emptyLocations);
        locationList.setVisibility(View.GONE);
        emptyLocations.setVisibility(View.GONE);

        return view;
    }

    /**
     * Clearing first matters: addUserLocation skips any location already in the list, so without
     * it a reload would add and draw nothing. Saved locations are read in the preferred language
     * and added in name order.
     */
    private void setLocations() {
        mUserLocations.clear();
        List<UserLocation> results = PrefsManager.getInstance().getUserLocations(new Locale(Globals.getPreferredLanguage()));
        Collections.sort(results, (ul1, ul2) -> ul1.getName().compareTo(ul2.getName()));
        for (UserLocation u: results) {
            addUserLocation(u);
        }
    }

    /**
     * Overlays are found by a tag rebuilt from the current name and geocodes, so these must still
     * match the values used when the location was drawn.
     */
    protected void removeUserLocation(UserLocation userLocation) {
        mUserLocations.remove(userLocation);

        removeLocationOverlays(annotationIdForLocation(userLocation));

        mUserLocationsAdapter.notifyDataSetChanged();

        activity.onUserLocationsChanged(mUserLocations);
    }

    /**
     * Explicit iterators allow removal while walking each list without a
     * ConcurrentModificationException; each match is taken off the map and out of its list.
     */
    protected void removeLocationOverlays(String tag) {
        for (Iterator<Marker> iter = mMarkers.listIterator(); iter.hasNext(); ) {
            Marker marker = iter.next();

            Object anno = marker.getTag();
            if (anno instanceof String && anno.equals(tag)) {
                marker.remove();
                iter.remove();
            }
        }

        for (Iterator<Marker> iter = mPolygonMarkers.listIterator(); iter.hasNext(); ) {
            Marker marker = iter.next();

            Object anno = marker.getTag();
            if (anno instanceof String && anno.equals(tag)) {
                marker.remove();
                iter.remove();
            }
        }

        for (Iterator<Polygon> iter = polygons.listIterator(); iter.hasNext(); ) {
            Polygon poly = iter.next();

            Object anno = poly.getTag();
            if (anno instanceof String && anno.equals(tag)) {
                poly.remove();
                iter.remove();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so connection events are handled only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The change is posted to the UI thread because this is called from network callbacks.
     * clearFocus fires the focus listener, which hides the prediction list.
     */
    final void clearSearch() {

        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> {
                searchView.setQuery("", false);
                searchView.clearFocus();
            });
    }

    /**
     * Only an onboarding host has a next button; it is enabled as soon as at least one location is
     * listed.
     */
    final void setNextButtonEnabled() {
        if (this.activity instanceof OnBoardingActivity)
            ((OnBoardingActivity) this.activity).setNextButtonEnabled(this.mUserLocations.size() > 0);
    }

    /**
     * Subclasses decide what tapping a saved location does.
     */
    abstract protected void onUserLocationClick(final int position, final UserLocation userLocation);

    private void getLocations(String query) {
        programmaticPlacePredictions(mPlacesClient, query);
    }

    /**
     * The location is always listed, but drawn only when the map is ready and the network is up.
     * Locations with polygon annotations are drawn as their area polygons, fetched from the API
     * when none are stored. The others get a pin at their center plus a hidden bounds rectangle.
     */
    protected void addUserLocation(UserLocation userLocation) {
        // contains relies on UserLocation.equals, so an equal location is logged and neither
        // listed nor drawn a second time.
        if (mUserLocations.contains(userLocation)) {
            Log.i(TAG, String.format("duplicate user location: %s", userLocation.getName()));
            return;
        }

        this.mUserLocations.add(userLocation);
        Collections.sort(this.mUserLocations, (ul1, ul2) -> ul1.getName().compareTo(ul2.getName()));
        mUserLocationsAdapter.notifyDataSetChanged();

        // When offline, the location is still listed but not drawn. onConnectionChangedEvent
        // redraws everything once the network is back. Before the map is ready nothing is drawn
        // either; onMapReady draws it.
        if (!activity.isNetworkAvailable() || googleMap == null)
            return;

        final String tag = annotationIdForLocation(userLocation);
        if (userLocation.showPolygonAnnotations()) {
            List<String> userLocationPolygons = userLocation.getPolygons();
            // With no stored polygons, one area request is sent per geocode; geocodes that are not
            // integers are skipped, and each response is drawn whenever it arrives.
            if (userLocationPolygons.isEmpty()) {
                for (String geocode : userLocation.getGeocodes()) {
                    Call<AreaResponse> call;
                    try {
                        int id = Integer.parseInt(geocode);
                        call = ApiManager.getInstance().getService().getArea(id);
                    } catch (NumberFormatException ex) {
                        continue;
                    }

                    call.enqueue(new Callback<AreaResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<AreaResponse> call, @NonNull Response<AreaResponse> response) {
                            if (response.isSuccessful()) {
                                if (response.body() != null) {
                                    if (response.body().polygon != null) {
                                        List<PolygonOptions> polyOptions = getPolygonOptionsForStrings(response.body().polygon);

                                        int i = 0;
                                        for (PolygonOptions polygonOptions: polyOptions) {
                                            // Only the last polygon of a response gets a pin.
                                            // markerVisible is false here, so the polygon is shown
                                            // and the pin goes into mPolygonMarkers, where zoom
                                            // controls its visibility.
                                            addMapAnnotation(tag, null, polygonOptions, (i == polyOptions.size() - 1), false);
                                            i++;
                                        }

                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<AreaResponse> call, Throwable t) {
                            Log.d(TAG, "Callback<AreaResponse> onFailure: " + t.getMessage());
                            FirebaseCrashlytics.getInstance().setCustomKey("FailingURLStringKey", call.request().url().toString());
                            FirebaseCrashlytics.getInstance().recordException(t);
                        }
                    });
                }
            } else {
                List<PolygonOptions> polyOptions = getPolygonOptionsForStrings(userLocationPolygons);

                int i = 0;
                for (PolygonOptions polygonOptions: polyOptions) {
                    addMapAnnotation(tag, null, polygonOptions, (i == polyOptions.size() - 1), false);
                    i++;
                }
            }
        } else {
            // The center is "lat,lng". The bounds rectangle is added hidden (markerVisible true)
            // and only takes part in fitting the camera, and the pin goes into mMarkers. A center
            // that fails to parse leaves the location undrawn.
            final String center = userLocation.getCenter();
            if (center != null) {
                String[] coords = center.split(",");
                if (coords.length == 2) {
                    try {
                        LatLng centerPoint = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                        PolygonOptions polygonOptions = getPolygonOptionsForBoundsString(userLocation.bounds);
                        addMapAnnotation(tag, centerPoint, polygonOptions, true, true);
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }
    }

    /**
     * Parses space-separated "lat,lng" pairs; a pair without exactly two parts is skipped, and any
     * unparsable number discards every point. For example, "45.1,-75.2 45.5,-75.0" gives two
     * points, while "45.1,x 45.5,-75.0" gives none.
     */
    private List<LatLng> getPointsFromString(String pointsString) {
        List<LatLng> points = new ArrayList<>();

        String[] pairs = pointsString.split(" ");
        for (String pair: pairs) {
            String[] coords = pair.split(",");
            if (coords.length == 2) {
                try {
                    points.add(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
                } catch (NumberFormatException ex) {
                    points = new ArrayList<>();
                    break;
                }
            }
        }
        return points;
    }

    /**
     * Expects exactly two points, south-west and then north-east, and builds the four corners in
     * order. For example, (45.1,-75.2) and (45.5,-75.0) give (45.1,-75.2), (45.1,-75.0),
     * (45.5,-75.0), (45.5,-75.2). Any other count yields options with no points.
     */
    private PolygonOptions getPolygonOptionsForBoundsString(String boundsString) {
        PolygonOptions polyOptions = new PolygonOptions();

        List<LatLng> points = getPointsFromString(boundsString);
        if (points.size() == 2)
        {
            LatLng sw = points.get(0);
            LatLng ne = points.get(1);

            polyOptions.add(new LatLng(sw.latitude, sw.longitude));
            polyOptions.add(new LatLng(sw.latitude, ne.longitude));
            polyOptions.add(new LatLng(ne.latitude, ne.longitude));
            polyOptions.add(new LatLng(ne.latitude, sw.longitude));
        }

        return polyOptions;
    }

    /**
     * Each string is one polygon ring of space-separated "lat,lng" pairs. A number that fails to
     * parse drops only that polygon; the others are still returned.
     */
    private List<PolygonOptions> getPolygonOptionsForStrings(List<String> polygonStrings) {
        List<PolygonOptions> results = new ArrayList<>();

        for (String polygonString : polygonStrings) {
            String pairs[] = polygonString.split(" ");
            PolygonOptions polygonOptions = new PolygonOptions();

            for (String pair: pairs) {
                String[] coords = pair.split(",");
                try {
                    // ensure lat is no more than 89 as google can't handle 90
                    double latitude = Math.min(Double.parseDouble(coords[0]), 89.0);
                    polygonOptions.add(new LatLng(latitude, Double.parseDouble(coords[1])));
                } catch (NumberFormatException ex) {
                    polygonOptions = null;
                    break;
                }
            }

            if (polygonOptions != null) {
                results.add(polygonOptions);
            }
        }

        return results;
    }

    /**
     * A null name becomes an empty prefix, and the geocodes are joined with no separator, so
     * ["1","23"] and ["12","3"] both end in "123".
     */
    private static String annotationIdForLocation(UserLocation location) {
        String name = location.getName();
        if (name == null)
            name = "";
        name += codesTagDelimiter;
        name += TextUtils.join("", location.getGeocodes());

        return name;
    }

    /**
     * Returns the text after the first delimiter, or an empty string when the id is null or has no
     * delimiter.
     */
    private static String geocodesFromAnnotationId(String annotationId) {
        String result = "";

        if (annotationId == null)
            return result;

        int index = annotationId.indexOf(codesTagDelimiter);
        if (index > -1) {
            result = annotationId.substring(index + codesTagDelimiter.length());
        }

        return result;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The minimum zoom and the default camera come first, so the camera has a starting view
        // before any location is drawn and refits it.
        this.googleMap.setMinZoomPreference(2.5f);

        Double lat = Double.parseDouble(getString(R.string.defaultLat));
        Double lng = Double.parseDouble(getString(R.string.defaultLng));
        Float zoom = Float.parseFloat(getString(R.string.defaultZoom));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lng))      // Sets the center of the map to the default location
                .zoom(zoom)                // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // On every camera move, each zoom-driven pin is shown only if its joined geocodes are
        // longer than two characters and the zoom is below 6. For example, "12345" shows at zoom 5
        // and hides at zoom 7, while "12" always hides once the camera moves.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

            @Override
            public void onCameraMove() {

                for (Marker marker : mPolygonMarkers) {
                    Object anno = marker.getTag();
                    if (anno instanceof String) {
                        String codes = geocodesFromAnnotationId((String) anno);
                        marker.setVisible((codes.length() > 2) && (googleMap.getCameraPosition().zoom < 6.0f));
                    }
                }

            }
        });

        // Reloading now, with the map set, draws every saved location that onCreateView could only
        // list.
        setLocations();
    }

    private void addMapAnnotation(final String tag, final LatLng center, final PolygonOptions polygonOptions, final boolean addMarker, final boolean markerVisible) {
        // Area responses can arrive after the fragment is detached; the isAdded check avoids
        // calling getResources then, which would throw.
        if (googleMap != null && isAdded()) {
            Polygon polygon = googleMap.addPolygon(polygonOptions);
            polygon.setStrokeColor(getResources().getColor(R.color.locationMapColor));
            polygon.setFillColor(getResources().getColor(R.color.locationMapColor_20));
            polygon.setTag(tag);
            polygon.setVisible(!markerVisible);

            polygons.add(polygon);

            if (addMarker) {
                // Without a given center, the pin goes at the middle of the polygon's bounding
                // box.
                addUserLocationMarker(center == null ? getPolygonCenterPoint(polygon.getPoints()) : center, tag, !markerVisible);
            }

            // After each addition the camera refits to every polygon on the map, using an assumed
            // map height of 200dp. For example, a width of 1080px at density 3 gives a height of
            // 600, and the padding is min(108, 120) = 108.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = (int) (200 * getResources().getDisplayMetrics().density);
            int padding = Math.min((int) (width * 0.10), (int) (height * 0.20)); // padding from the edges of the map

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Polygon poly : polygons) {
                for (LatLng point : poly.getPoints()) {
                    // Points north of latitude 70 are counted at 70 when fitting, so the fitted
                    // box never reaches beyond 70°N.
                    if (point.latitude > 70) {
                        builder.include(new LatLng(70, point.longitude));
                    } else {
                        builder.include(point);
                    }
                }
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * The anchor (0.5, 0.9) puts the point near the bottom centre of the pin image on the
     * location. isVisible only picks the list: true means mPolygonMarkers (zoom-driven), false
     * means mMarkers.
     */
    private void addUserLocationMarker(LatLng center, String tag, boolean isVisible) {
        final MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin))
                .anchor(.5f, .9f)
                .position(center);

        Marker marker = googleMap.addMarker(markerOptions);
        marker.setTag(tag);

        if (isVisible) {
            mPolygonMarkers.add(marker);
        } else {
            mMarkers.add(marker);
        }
    }

    /**
     * Returns the centre of the bounding box, not the polygon's centroid; for example, points
     * (0,0), (0,4) and (2,0) give (1,2).
     */
    private LatLng getPolygonCenterPoint(List<LatLng> polygonPointsList) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < polygonPointsList.size(); i++) {
            builder.include(polygonPointsList.get(i));
        }

        return builder.build().getCenter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (LocationActivity) context;
    }

    /**
     * googleMap.clear() removes every overlay, so the three overlay lists are emptied to match.
     * Then everything is rebuilt from preferences. Nothing changes when the event reports no
     * network, or before the map is ready, since onMapReady rebuilds everything then.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        if (activity.isNetworkAvailable() && googleMap != null) {
            // The list is emptied along with the overlays because setLocations skips locations
            // already listed, and so would not redraw them.
            mUserLocations.clear();
            googleMap.clear();
            mMarkers.clear();
            mPolygonMarkers.clear();
            polygons.clear();

            setLocations();
        }
    }

    /**
     * Showing the menu is treated as the fragment becoming current, which refreshes the next
     * button.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            setNextButtonEnabled();
        }
    }

    public interface OnKeyboardShownListener {

        void onKeyboardShown(boolean shown);
    }

    public void setOnKeyboardShownListener(OnKeyboardShownListener onKeyboardShownListener) {
        this.onKeyboardShownListener = onKeyboardShownListener;
    }

    /**
     * Must be set before searching for Places results to be requested; it is also used without a
     * check when a Places prediction is selected.
     */
    public void setPlacesClient(PlacesClient placesClient) {
        this.mPlacesClient = placesClient;
    }

    /**
     * Local database matches take priority: if any exist, Places is not asked at all. Each local
     * code is split on spaces into its geocodes. Otherwise the Places request is limited by
     * Globals.LOCATION_SEARCH_BOUNDS, the country code "CA", geocode types and the current session
     * token.
     */
    private void programmaticPlacePredictions(PlacesClient placesClient, @NonNull String query) {
        if (getActivity() == null)
            return;

        if (query.isEmpty()) {
            this.mPredictionsAdapter.clearPredictions();
            return;
        }

        final List<LocationPredictionsAdapter.LocationPrediction> predictions = new ArrayList<>();

        List<Location> suggestions = LocationsDbManager.getInstance().getLocations(query);
        for (Location l: suggestions) {
            LocationPredictionsAdapter.LocationPrediction prediction = new LocationPredictionsAdapter.CustomLocationPrediction(l.getCode(), l.getName(), l.getSubTitle(), Arrays.asList(l.getCode().split(" ")));
            predictions.add(prediction);
        }

        if (predictions.size() > 0) {
            this.mPredictionsAdapter.setPredictions(null, predictions);
        } else {
            FindAutocompletePredictionsRequest predictionsRequest = FindAutocompletePredictionsRequest.builder()
                    .setLocationRestriction(Globals.LOCATION_SEARCH_BOUNDS)
                    .setCountries("CA")
                    .setTypeFilter(TypeFilter.GEOCODE)
                    .setSessionToken(mToken)
                    .setQuery(query)
                    .build();

            // The early return leaves the previous predictions on screen when no Places client has
            // been set.
            if (placesClient == null)
                return;

            // Places results are filtered, wrapped in the preferred-language locale and
            // de-duplicated, then handed over with the session token so that a selection can reuse
            // it for fetchPlace.
            placesClient.findAutocompletePredictions(predictionsRequest).addOnSuccessListener((response) -> {
                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                    if (!isAllowedPlacePrediction(prediction))
                        continue;

                    LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction suggestion = new LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction(prediction, new Locale(Globals.getPreferredLanguage()));
                    if (!doesPredictionsContain(predictions, suggestion))
                        predictions.add(suggestion);
                }

                this.mPredictionsAdapter.setPredictions(mToken, predictions);
            }).addOnFailureListener((exception) -> {
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    Log.e(TAG, "Place not found: " + apiException.getStatusCode());
                }
                // In this branch the list holds no local matches, so on failure the adapter
                // receives an empty list.
                this.mPredictionsAdapter.setPredictions(null, predictions);
            });
        }
    }

    /**
     * The full text must contain one of Globals.LOCATIONS_MUST_CONTAIN whenever that array is not
     * empty, though a null text passes. A blocked type then rejects the prediction before any
     * allowed type is looked at. For example, [LOCALITY, POLITICAL] passes, and [ROUTE, GEOCODE]
     * is rejected.
     */
    private boolean isAllowedPlacePrediction(AutocompletePrediction placePrediction) {
        List<String> ALLOWED_TYPES = Arrays.asList("GEOCODE", "POLITICAL");
        List<String> BLOCKED_TYPES = Collections.singletonList("ROUTE");

        if (Globals.LOCATIONS_MUST_CONTAIN.length > 0) {
            SpannableString ss = placePrediction.getFullText(null);
            if (ss != null && !StringUtils.stringContainsAny(ss.toString(), Globals.LOCATIONS_MUST_CONTAIN))
                return false;
        }

        // convert the place types to their string type
        List<String> placeTypes = new ArrayList<>();
        for (Place.Type type : placePrediction.getPlaceTypes())
            placeTypes.add(type.name().toLowerCase());

        // reject streets
        for (String type: BLOCKED_TYPES) {
            if (placeTypes.contains(type.toLowerCase()))
                return false;
        }


        // return true if we find one type we are looking for
        for (String type : ALLOWED_TYPES) {
            if (placeTypes.contains(type.toLowerCase()))
                return true;
        }


        return false;
    }

    /**
     * Only the first entry whose primary text matches, ignoring case, is compared. It counts as
     * the same prediction when both secondary texts are null or both are equal ignoring case.
     */
    private boolean doesPredictionsContain(List<LocationPredictionsAdapter.LocationPrediction> predictions, LocationPredictionsAdapter.LocationPrediction prediction) {
        String primaryText = prediction.getPrimaryText();
        String secondaryText = prediction.getSecondaryText();

        for (LocationPredictionsAdapter.LocationPrediction l : predictions) {
            if (l.getPrimaryText().equalsIgnoreCase(primaryText)) {
                if (secondaryText != null && l.getSecondaryText() != null) {
                    return secondaryText.equalsIgnoreCase(l.getSecondaryText());
                }
                return secondaryText == null && l.getSecondaryText() == null;
            }
        }

        return false;
    }

    /**
     * Maps a Places type name, compared ignoring case, to the type key sent to the geocode API.
     * For example, LOCALITY or ADMINISTRATIVE_AREA_LEVEL_3 gives "Locality". The result is null
     * when there are no types or none match, and the HashMap's iteration order decides the key
     * when several match.
     */
    private String getPlaceType(@NonNull Place place) {

        Map<String, String[]> typeIds = new HashMap<>();

        typeIds.put("SubLocality", new String[]{"SubLocality"});
        typeIds.put("Locality", new String[]{"Locality", "ADMINISTRATIVE_AREA_LEVEL_3"});
        typeIds.put("SubAdministrativeArea", new String[]{"SubAdministrativeArea", "ADMINISTRATIVE_AREA_LEVEL_2"});
        typeIds.put("AdministrativeArea", new String[]{"AdministrativeArea", "ADMINISTRATIVE_AREA_LEVEL_1"});

        List<Place.Type> types = place.getTypes();

        if (types == null || types.isEmpty())
            return null;

        for (Map.Entry<String, String[]> entry : typeIds.entrySet()) {
            for (String s : entry.getValue()) {
                for (Place.Type type : types) {
                    if (type.name().compareToIgnoreCase(s) == 0) {
                        return entry.getKey();
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onLocationPredictionSelected(LocationPredictionsAdapter.LocationPrediction prediction) {

        // A Places prediction needs fetchPlace and the geocode API. A local prediction is resolved
        // at once from its own geocodes, as type "locality" with confidence 1, no polygons and no
        // center or bounds.
        if (prediction instanceof LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction) {

            onPlacesLocationPredictionSelection(mPredictionsAdapter.getToken(), (LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction) prediction);

        } else if (prediction instanceof LocationPredictionsAdapter.CustomLocationPrediction) {

            GeocodeResponseItem item = new GeocodeResponseItem();
            item.confidence = 1.0f;
            item.geocodes = ((LocationPredictionsAdapter.CustomLocationPrediction) prediction).getGeocodes();
            item.name = prediction.getPrimaryText();
            item.polygons = Arrays.asList();

            final List<String> types = Collections.singletonList("locality");
            onUserLocationResolved(prediction.getPrimaryText(), prediction.getSecondaryText(), null, null, types, Collections.singletonList(item));
        }

    }

    public void onPlacesLocationPredictionSelection(AutocompleteSessionToken token, final LocationPredictionsAdapter.PlacesAutocompletePredictionAdapter.WrappedPlacesLocationPrediction locationPrediction) {

        // Center and bounds are written with %s, which uses Double.toString and so always gives a
        // dot decimal, in the "lat,lng" and "sw ne" forms that getPointsFromString parses later.
        final List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG, Place.Field.VIEWPORT, Place.Field.TYPES);
        final FetchPlaceRequest request = FetchPlaceRequest.builder(locationPrediction.getId(), fields)
                .setSessionToken(token)
                .build();

        mPlacesClient.fetchPlace(request).addOnSuccessListener((fetchResponse) -> {
            Place place = fetchResponse.getPlace();

            // The geocode request passes the Firebase instance token, the center, the bounds, the
            // place name and the type from getPlaceType. A failure at either stage clears the
            // search and refreshes the next button.
            String apiKey = FirebaseInstanceId.getInstance().getToken();
            ApiService service = ApiManager.getInstance().getService();
            String type = getPlaceType(place);

            LatLng placeLatLng = place.getLatLng();
            LatLngBounds placeBounds = place.getViewport();
            String center = null;
            String bounds = null;

            if (placeLatLng != null)
                center = String.format("%s,%s", placeLatLng.latitude, placeLatLng.longitude);

            if (placeBounds != null) {
                LatLng sw = placeBounds.southwest;
                LatLng ne = placeBounds.northeast;
                if (sw != null && ne != null)
                    bounds = String.format("%s,%s %s,%s", sw.latitude, sw.longitude, ne.latitude, ne.longitude);
            }

            service.geocodePoint(apiKey, center, null, bounds, place.getName(), type).enqueue(new Callback<List<GeocodeResponseItem>>() {
                @Override
                public void onResponse(@NonNull Call<List<GeocodeResponseItem>> call, @NonNull Response<List<GeocodeResponseItem>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d(TAG, response.body().toString());

                        onGeocodeResponseReady(locationPrediction, place, response.body());
                    } else {
                        clearSearch();
                        setNextButtonEnabled();
                    }
                }

                @Override
                public void onFailure(Call<List<GeocodeResponseItem>> call, Throwable t) {
                    Log.d(TAG, "Callback<GeocodeResponse> onFailure: " + t.getMessage());
                    clearSearch();
                    setNextButtonEnabled();
                }
            });

        }).addOnFailureListener((exception) -> {
            Log.e(TAG, exception.getMessage());
            clearSearch();
            setNextButtonEnabled();
        });
    }

    /**
     * Recomputes center and bounds in the same format as onPlacesLocationPredictionSelection. Type
     * names go through a set to drop repeats, so their order is not kept. An empty response adds
     * nothing but still clears the search.
     */
    protected void onGeocodeResponseReady(LocationPredictionsAdapter.LocationPrediction prediction, Place place, List<GeocodeResponseItem> response) {

        if (!response.isEmpty()) {
            String center = null;
            LatLng placeLatLng = place.getLatLng();
            if (placeLatLng != null)
                center = String.format("%s,%s", placeLatLng.latitude, placeLatLng.longitude);

            String bounds = null;
            LatLngBounds llb = place.getViewport();
            if (llb != null) {
                LatLng sw = llb.southwest;
                LatLng ne = llb.northeast;
                if (sw != null && ne != null)
                    bounds = String.format("%s,%s %s,%s", sw.latitude, sw.longitude, ne.latitude, ne.longitude);
            }

            final Set<String> typeSet = new HashSet<>();
            for (Place.Type type: place.getTypes())
                typeSet.add(type.name());

            final List<String> types = new ArrayList<>(typeSet);
            onUserLocationResolved(prediction.getPrimaryText(), prediction.getSecondaryText(), center, bounds, types, response);
        }

        clearSearch();
        setNextButtonEnabled();
    }

    /**
     * Geocodes from all response items are merged without repeats, and their order is lost in the
     * HashSet. Polygons are concatenated, and the name comes from the first item. The activity is
     * notified even when addUserLocation rejects the location as a duplicate.
     */
    protected void onUserLocationResolved(String primaryText, String secondaryText, String center, String bounds, List<String> types, List<GeocodeResponseItem> response) {
        if (!response.isEmpty()) {

            Set<String> geocodes = new HashSet<>();
            List<String> polygons = new ArrayList<>();
            for (GeocodeResponseItem item : response) {
                geocodes.addAll(item.geocodes);
                polygons.addAll(item.polygons);
            }

            UserLocation location = new UserLocation(response.get(0).name, new ArrayList<>(geocodes));
            location.title = primaryText;
            location.subTitle = secondaryText;
            location.center = center;
            location.bounds = bounds;
            location.setPolygons(polygons);
            location.types = types;

            addUserLocation(location);

            activity.onUserLocationsChanged(mUserLocations);
        }

        clearSearch();
        setNextButtonEnabled();
    }

    /**
     * Gson model for one entry of the custom location suggestions JSON; a missing "codes" field
     * leaves the empty list from the initializer.
     */
    private static class LocationSuggestion {
        @SerializedName("title")
        public String title;

        @SerializedName("subtitle")
        public String subtitle;

        @SerializedName("codes")
        public List<String> codes = new ArrayList<>();
    }



}
