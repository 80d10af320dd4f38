/*
 * Robolectric tests drive the onboarding and settings screens to check place search, adding and
 * removing places on the list and the map, labelling a place, and what the test server receives.
 * Each UI action is followed by idling the main looper, so posted work has run before views are
 * read. search and pick work through the SearchView and its predictions list, map pulls the
 * GoogleMap out of the nested map fragment, and addedList lays out the added-places RecyclerView
 * so its rows exist as children. chooseLabel runs the label screen and feeds its result back.
 * Server-side checks read the device record that device() returns.
 */
package com.zalvovo.alertable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.activities.OnBoardingActivity;
import com.zalvovo.alertable.activities.SettingsLocationsActivity;
import com.zalvovo.alertable.activities.UserLocationActivity;
import com.zalvovo.alertable.adapters.LocationPredictionsAdapter;
import com.zalvovo.alertable.adapters.UserLocationLabelAdapter;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.PrefsManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import alertserver.AlertServer;

/**
 * Onboarding, and finding, adding, removing and labelling a place.
 */
public class PlacesTest extends AppTestBase {

    /**
     * Builds OnBoardingActivity from the intent the launcher actually started, so the screen gets
     * the same extras the launcher gives it.
     */
    private static OnBoardingActivity startOnboarding() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        // Runs work posted during setup, so lists and the map are filled before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return onBoarding;
    }

    /**
     * Returns the primary text of each prediction in adapter order, or an empty list when nothing
     * matches.
     */
    private static List<String> search(Activity activity, String query) {
        ((SearchView) activity.findViewById(R.id.location_search)).setQuery(query, false);
        // setQuery with submit false only changes the text, and idling lets the query listener's
        // work run before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.location_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((LocationPredictionsAdapter.LocationPrediction) adapter.getItem(i)).getPrimaryText());
        }
        return names;
    }

    /**
     * Searches until the named result is present, then clicks that result's row.
     */
    private static void pick(Activity activity, String query, String name) {
        List<String> names = search(activity, query);
        // The first fetched list is checked before any new search, so a name that is already
        // present needs no repeat query. Later names, such as a place found after the local
        // results, are waited for.
        await(() -> names.contains(name) || search(activity, query).contains(name));
        ListView list = activity.findViewById(R.id.location_list);
        // Searches again so the index comes from the adapter's current items. The row view is
        // built fresh and clicked, so this relies on a click listener set on the row itself,
        // because a view built outside the ListView bypasses the list's item-click handling.
        list.getAdapter().getView(search(activity, query).indexOf(name), null, list).performClick();
    }

    /**
     * The map fragment is a child of the fragment in fragment_container, so it is found through
     * that fragment's child manager.
     */
    private static GoogleMap map(FragmentActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentById(R.id.map);
        // The one-element array lets the callback hand the map out. Idling makes the async
        // callback run first; if it has not run, the result is null.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out. An exact 1080-pixel
     * width and an unspecified height let every row be placed, so getChildAt reaches all of them.
     */
    private static RecyclerView addedList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.added_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /**
     * The child index equals the adapter position because the freshly laid-out list is not
     * scrolled.
     */
    private static String rowTitle(Activity activity, int position) {
        return ((TextView) addedList(activity).getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void findsPlacesInTheDatabaseFirstThenThroughPlaces() {
        OnBoardingActivity activity = startOnboarding();

        // Both names that start with the query come back in this order.
        assertEquals(List.of("Saskatchewan", "Saskatoon"), search(activity, "sask"));
        // The accented query matches both the accented and the unaccented spelling.
        assertEquals(List.of("Quebec", "Québec"), search(activity, "québ"));
        // An abbreviation also finds its place, listed first.
        assertEquals("British Columbia", search(activity, "bc").get(0));
        // Short English terms match only the start of a name.
        assertEquals(List.of("Saint John", "St. John's"), search(activity, "joh"));
        // Two letters are too short in English, while three letters matched above.
        assertTrue(search(activity, "jo").isEmpty());
        // Tofino comes only after the local results, so this check waits for it.
        await(() -> search(activity, "tofino").equals(List.of("Tofino")));
    }

    @Test
    public void addsLocalAndPlacesMatchesDrawsThemAndRemovesOne() {
        OnBoardingActivity activity = startOnboarding();
        GoogleMap map = map(activity);

        // One place draws one polygon, and that polygon is visible.
        pick(activity, "saskatoon", "Saskatoon");
        await(() -> map.getPolygons().size() == 1 && map.getPolygons().get(0).isVisible());
        pick(activity, "kanata", "Kanata");
        await(() -> addedList(activity).getAdapter().getItemCount() == 2);
        // Picking a place already added adds no second row.
        pick(activity, "saskatoon", "Saskatoon");
        assertEquals(2, addedList(activity).getAdapter().getItemCount());

        // Kanata is a neighbourhood: its centre pin shows and its bounds stay hidden.
        assertEquals("Kanata", rowTitle(activity, 0));
        // Each place keeps a polygon, but the neighbourhood's polygon (the second) is hidden, and
        // each place has a marker.
        assertEquals(2, map.getPolygons().size());
        assertFalse(map.getPolygons().get(1).isVisible());
        assertEquals(2, map.getMarkers().size());

        // Row 0 is Kanata, so removing row 1 removes Saskatoon along with its polygon and marker.
        addedList(activity).getChildAt(1).findViewById(R.id.remove).performClick();
        assertEquals(1, addedList(activity).getAdapter().getItemCount());
        assertEquals(1, map.getPolygons().size());
        assertEquals(1, map.getMarkers().size());
        // The polygon left is Kanata's, and its tag begins with Ottawa and the separator.
        assertTrue(map.getPolygons().get(0).getTag().toString().startsWith("Ottawa|"));
    }

    @Test
    public void labelsAPlaceWithATemplateThenACustomLabel() {
        OnBoardingActivity activity = startOnboarding();
        pick(activity, "saskatoon", "Saskatoon");
        shadowOf(Looper.getMainLooper()).idle();

        // Position 1 in the labels list is the HOME template. The row then shows the template's
        // display text, and the result carries its key.
        Intent result = chooseLabel(activity, labelActivity -> {
            RecyclerView labels = labelActivity.findViewById(R.id.labels_list);
            labels.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertEquals("HOME", ((UserLocationLabelAdapter) labels.getAdapter()).getSelectedLabelKey());
        });
        assertEquals("Home", rowTitle(activity, 0));
        assertEquals("HOME", result.getStringExtra(UserLocationActivity.EXTRA_TEMPLATE_LABEL));

        // The custom label is entered in the last row's EditText. IME_ACTION_DONE alone must
        // finish the label screen with the typed text.
        chooseLabel(activity, labelActivity -> {
            RecyclerView labels = labelActivity.findViewById(R.id.labels_list);
            EditText edit = labels.findViewHolderForAdapterPosition(labels.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.editText);
            edit.setText("Grandma's");
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        });
        assertEquals("Grandma's", rowTitle(activity, 0));
    }

    /**
     * Acts on the label screen before its result is collected.
     */
    private interface Choice {
        void make(UserLocationActivity activity);
    }

    /**
     * Clicking row 0 starts the label screen for a result. That screen is built from the same
     * request intent, so receiveResult can match it to its request code. The result is always
     * delivered as RESULT_OK with whatever intent the screen set.
     */
    private static Intent chooseLabel(OnBoardingActivity activity, Choice choice) {
        addedList(activity).getChildAt(0).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        UserLocationActivity labelActivity = Robolectric.buildActivity(UserLocationActivity.class, request).setup().get();
        choice.make(labelActivity);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice alone must close the label screen; no back press is simulated.
        assertTrue(labelActivity.isFinishing());
        Intent result = shadowOf(labelActivity).getResultIntent();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void nextFinishesOnboardingRegistersAndSendsPreferences() {
        OnBoardingActivity activity = startOnboarding();
        // Next stays disabled until at least one place is added.
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
        pick(activity, "saskatoon", "Saskatoon");
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.next_button).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Registration, the single welcome notification and the areas each arrive separately, so
        // all three are awaited before reading the record.
        await(() -> device() != null && device().welcomeNotifications == 1 && device().areas != null);
        AlertServer.Device device = device();
        assertTrue(device.registered);
        // Numbers in the parsed JSON the server received come back as Double, hence 4711066.0 for
        // the stored geocode.
        assertEquals(List.of(4711066.0), device.prefs.get("geocodes"));
        assertEquals(1, device.areas.size());
    }

    @Test
    public void settingsPlacesSaveAndSendEachChange() {
        // A saved place and a completed onboarding let the settings screen open directly.
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(new UserLocation("Saskatoon", List.of("4711066"))));
        PrefsManager.getInstance().saveOnboardingComplete(true);
        SettingsLocationsActivity activity = Robolectric.setupActivity(SettingsLocationsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        pick(activity, "regina", "Regina");

        assertEquals(2, PrefsManager.getInstance().getUserLocations(Locale.ENGLISH).size());
        // The server's geocodes list grows to two only after the added place is sent.
        await(() -> device() != null && device().prefs != null
                && ((List<?>) device().prefs.get("geocodes")).size() == 2);

        addedList(activity).getChildAt(1).findViewById(R.id.remove).performClick();
        // Locally the geocodes are Integers, while the server's copy of the same list holds
        // Doubles.
        assertEquals(List.of(4706027), PrefsManager.getInstance().getGeocodes());
        await(() -> List.of(4706027.0).equals(device().prefs.get("geocodes")));
    }

    @Test
    public void aReconnectionBeforeTheMapIsReadyLeavesTheDrawingToTheMap() {
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(new UserLocation("Saskatoon", List.of("4711066"))));
        PrefsManager.getInstance().saveOnboardingComplete(true);
        // The screen is created and started but never resumed, so the map is not yet ready when
        // the reconnection event is posted.
        SettingsLocationsActivity activity = Robolectric.buildActivity(SettingsLocationsActivity.class).create().start().get();
        EventBus.getDefault().post(new ConnectionChangedEvent());

        GoogleMap map = map(activity);
        // The map ends with one polygon and the list with one row, so the reconnection neither
        // drew the place twice nor failed without a map.
        await(() -> map.getPolygons().size() == 1);
        assertEquals(1, addedList(activity).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchSearchUsesFrenchNamesAndMatchesAnyWordStart() {
        OnBoardingActivity activity = startOnboarding();

        assertEquals(List.of("Colombie-Britannique"), search(activity, "colombie"));
        // In French, two letters suffice, and "jo" finds both names through a word after the
        // first.
        assertEquals(List.of("Saint John", "St. John's"), search(activity, "jo"));
    }
}
