/*
 * Drives AlertDetailsActivity under Robolectric against the shared server replacement. open saves
 * a place, fetches alerts until the chosen alert and its CAP are loaded, then starts the details
 * screen; map takes the GoogleMap from the screen's fragment. Other tests parse small JSON
 * snippets with Moshi to check the rules the screen rests on: which CAP info block is picked,
 * epicentre size by magnitude, an alert's language and state, and HtmlTagHandler's list
 * formatting. The default time zone and locale are saved and restored around each test because
 * several tests change them.
 */
package com.zalvovo.alertable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.moshi.Moshi;
import com.squareup.picasso.PicassoProvider;
import com.zalvovo.alertable.activities.AlertDetailsActivity;
import com.zalvovo.alertable.activities.MainActivity;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.utils.htmltags.HtmlTagHandler;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Alert details, sharing an alert and the review prompt, and the rules they rest on.
 */
public class AlertDetailsTest extends AppTestBase {
    /**
     * Captured when JUnit makes the instance, which it does for each test method, so
     * restoreZoneAndLocale puts back what held before this test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @Before
    public void startProviders() {
        // Android makes the manifest's providers at start; Robolectric leaves it to tests.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider caches its roots statically, with an earlier test's cache folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void restoreZoneAndLocale() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void everySectionIsFilledFromTheCap() throws Exception {
        // The place carries the HOME template label, which the screen shows as "Applies to Home".
        UserLocation ottawa = new UserLocation("Ottawa", Collections.singletonList("3506008"));
        ottawa.templateLabel = "HOME";
        PrefsManager.getInstance().setUserLocations(Collections.singletonList(ottawa));
        // Pinning the zone fixes the issued time text; "2:05 PM" is Toronto time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        // Geocode 0 leaves the saved geocodes as they are; the place comes from setUserLocations
        // above.
        AlertDetailsActivity a = open(0, "tornado-ottawa").get();

        // ids and texts are read in pairs, so index i of one must match index i of the other.
        int[] ids = {R.id.title, R.id.level, R.id.date, R.id.issuer, R.id.affected_areas_header, R.id.applies_to_locations, R.id.wireless};
        String[] texts = {"Tornado Warning", "CRITICAL", "issued December 17, 2026 at 2:05 PM", "Issued by Environment and Climate Change Canada",
                "Affected areas (2)", "Applies to Home", "WIRELESS ALERT"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(a, ids[i]));
        }
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.level)).getCurrentTextColor());
        Spanned description = (Spanned) ((TextView) a.findViewById(R.id.description)).getText();
        // Checks that the first character of "severe thunderstorm" carries a bold StyleSpan, and
        // that no '#' is left in the shown text.
        int bold = description.toString().indexOf("severe thunderstorm");
        assertEquals(Typeface.BOLD, description.getSpans(bold, bold + 1, StyleSpan.class)[0].getStyle());
        assertFalse(description.toString().contains("#"));
        String areas = "Ottawa North - Kanata - Orléans, Ottawa South - Richmond - Metcalfe";
        assertEquals(areas, text(a, R.id.affected_areas));
        // Robolectric's legacy layout never cuts a line, so no click listener is set: call its handler.
        Method click = AlertDetailsActivity.class.getDeclaredMethod("onAffectedAreasExpandClick", View.class);
        // The handler is private, so reflection opens it; as the assertions show, each call
        // toggles between the two layouts.
        click.setAccessible(true);
        click.invoke(a, (View) null);
        // Expanded, each area sits on its own line; the second call returns to the comma-joined
        // list.
        assertEquals(areas.replace(", ", "\n"), text(a, R.id.affected_areas));
        click.invoke(a, (View) null);
        assertEquals(areas, text(a, R.id.affected_areas));
        // Outer items get a bullet and inner ones letters, as
        // listsGetBulletsNumbersOrLettersAndNestedOnesOneMoreIndent shows for
        // setUsesAlphaListItems.
        assertTrue(text(a, R.id.safety_instructions).contains("\n\u2022 If caught outside, lie flat in a low area.\na. Keep a battery"));
        assertTrue(text(a, R.id.alert_criteria_title).startsWith("About Tornado Warning"));
        for (int id : new int[]{R.id.about_wireless, R.id.resources_layout, R.id.video_layout}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.images_layout, R.id.logo_layout, R.id.attachments_layout}) {
            // Each container holds exactly one child for this CAP; the test of a CAP arriving
            // twice checks the same count.
            assertEquals(1, ((ViewGroup) a.findViewById(id)).getChildCount());
        }
    }

    @Test
    public void theMapHoldsTheMergedAreasAndTheRadarTheToggleShows() {
        // Saving geocode 3506008 makes it the place whose areas the map draws.
        AlertDetailsActivity a = open(3506008, "tornado-ottawa").get();
        GoogleMap map = map(a);

        assertEquals(1, map.getPolygons().size());
        // One polygon holding points from both areas shows the areas were merged rather than drawn
        // separately.
        assertTrue(map.getPolygons().get(0).getPoints().containsAll(Arrays.asList(new LatLng(45.48, -76), new LatLng(45.1, -75.4))));
        // The radar overlay starts hidden. A toggle click must both store the choice in prefs and
        // show the overlay.
        assertFalse(map.getTileOverlays().get(0).isVisible());
        a.findViewById(R.id.radar_toggle).performClick();
        assertTrue(PrefsManager.getInstance().getDetailsRadarVisible() && map.getTileOverlays().get(0).isVisible());
    }

    @Test
    public void aFrenchAlertWhileRoamingShowsFrenchHeadersNoticesAndItsCircle() {
        // The current position's geocode (2423027) differs from the saved place (3506008) and
        // follow me is on; the test expects roaming notices for this.
        PrefsManager.getInstance().saveLocationGeocodes(Collections.singletonList("2423027"));
        PrefsManager.getInstance().saveFollowMe(true);
        AlertDetailsActivity a = open(3506008, "flood-quebec").get();

        for (int id : new int[]{R.id.language_only, R.id.roaming, R.id.about_roaming}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals("Itinérance", text(a, R.id.roaming));
        assertEquals("Consignes de sécurité", text(a, R.id.safety_instructions_header));
        GoogleMap map = map(a);
        // The CAP's circle is drawn with a 5000 m radius at the given centre.
        assertEquals(5000, map.getCircles().get(0).getRadius(), 0.1);
        assertEquals(new LatLng(46.81, -71.21), map.getCircles().get(0).getCenter());
    }

    @Test
    public void anEarthquakeShowsItsEpicentre() throws IOException {
        GoogleMap map = map(open(5915022, "earthquake-bc").get());

        assertFalse(map.getGroundOverlays().isEmpty());
        for (GroundOverlay epicentre : map.getGroundOverlays()) {
            // Every epicentre overlay is 200000 m wide and centred near latitude 49.28.
            assertEquals(200000, epicentre.getWidth(), 1);
            assertEquals(49.28, epicentre.getPosition().latitude, 0.05);
        }
        assertTrue(map.getPolygons().isEmpty());

        // Areas with no polygon or circle leave no point to centre an epicentre on.
        CapResponse shapeless = parse(CapResponse.class, "{'alert':{'info':[{'language':'en-CA','area':[{'areaDesc':'BC','geocode':[{'value':'5915022'}]}]}]}}");
        // A new CapLoadedEvent for the shown alert replaces what the map holds; the shapeless CAP
        // leaves no epicentre.
        EventBus.getDefault().post(new CapLoadedEvent(AlertableApp.getAlertsManager().getAlertById("earthquake-bc"), shapeless));
        assertTrue(map.getGroundOverlays().isEmpty());
    }

    @Test
    public void aCapComingBeforeTheMapOrAgainIsShownOnceAndOnlyForItsAlert() throws IOException {
        // load waits until the CAP is cached, so getCap returns it at once.
        AlertsResponse.Alert alert = load(3506008, "tornado-ottawa");
        CapResponse cap = AlertableApp.getAlertsManager().getCap(alert);
        // Started, with the map not handed over yet.
        AlertDetailsActivity a = Robolectric.buildActivity(AlertDetailsActivity.class,
                AlertDetailsActivity.newIntent(RuntimeEnvironment.getApplication(), alert)).create().start().get();
        // The CAP arrives before the map, followed by a connection change and a repeat of the CAP.
        // A single polygon and one child per container show that nothing is drawn twice.
        EventBus.getDefault().post(new CapLoadedEvent(alert, cap));
        EventBus.getDefault().post(new ConnectionChangedEvent());
        // Runs the work queued on the main looper between the two posts.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().post(new CapLoadedEvent(alert, cap));

        assertEquals(1, map(a).getPolygons().size());
        for (int id : new int[]{R.id.images_layout, R.id.logo_layout, R.id.attachments_layout}) {
            assertEquals(1, ((ViewGroup) a.findViewById(id)).getChildCount());
        }

        // A screen for an alert no longer loaded ignores the CAP.
        Robolectric.buildActivity(AlertDetailsActivity.class, AlertDetailsActivity.newIntent(RuntimeEnvironment.getApplication(), alert("'id':'gone'"))).setup();
        // No assertion follows: the strict EventBus from AppTestBase fails the test if a screen's
        // handler throws.
        EventBus.getDefault().post(new CapLoadedEvent(alert, cap));
    }

    @Test
    public void aRecreatedScreenReleasesItsWebView() {
        ActivityController<AlertDetailsActivity> controller = open(3506008, "tornado-ottawa");
        WebView video = controller.get().findViewById(R.id.video_view);
        // recreate destroys the first activity, whose WebView must then have had destroy called.
        controller.recreate();
        assertTrue(shadowOf(video).wasDestroyCalled());
    }

    @Test
    public void aFailedLoadReturnsToTheLauncher() throws Exception {
        AlertDetailsActivity a = open(3506008, "tornado-ottawa").get();
        // Binding a free port and closing it leaves an address where nothing is expected to
        // listen, so the fetch below fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("alertable.server", "http://localhost:" + closed.getLocalPort() + "/");
        }
        try {
            // Clearing the singleton makes a new ApiManager be built for the fetch, after the
            // property change.
            ReflectionHelpers.setStaticField(ApiManager.class, "instance", null);
            AlertableApp.getAlertsManager().fetchAlerts();
            await(() -> shadowOf(a).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally so later steps and dropSingletons' reset still reach the
            // replacement.
            System.setProperty("alertable.server", server().url());
        }
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher must be started with CLEAR_TOP set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void sharingSendsAPictureAndTheAlertsName() {
        AlertDetailsActivity a = open(3506008, "tornado-ottawa").get();
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_share));
        // Runs the work the click queued before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The picture is offered through the app's FileProvider under the shared path as
        // alert.png.
        assertEquals(Uri.parse("content://com.zalvovo.alertable.fileprovider/shared/alert.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tornado Warning - Ottawa\ntornado warning in effect"));
    }

    @Test
    public void aShareEarnsTheReviewPromptOnTheNextVisit() {
        ActivityController<AlertDetailsActivity> first = open(3506008, "tornado-ottawa");
        shadowOf(first.get()).clickMenuItem(R.id.action_share);
        // A share on the first visit shows no prompt yet.
        first.pause().stop().destroy();
        assertNull(ShadowDialog.getLatestDialog());

        // The next details visit shows the review dialog and resets the count of significant
        // interactions to 0.
        open(0, "tornado-ottawa");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, PrefsManager.getInstance().getCountSignificantInteractions());
    }

    @Test
    public void theCapBlockForTheSavedPlacesAndLanguageIsShown() throws IOException {
        PrefsManager.getInstance().saveGeocodes(Collections.singletonList(3506008));
        // A single block is used even though neither its geocode nor its language matches.
        assertEquals("lone", headline(block("fr-CA", "lone", "59")));
        // With 3506008 saved, the block with geocode 35, the leading digits of that code, wins
        // over 59.
        assertEquals("ottawa", headline(block("en-CA", "bc", "59"), block("en-CA", "ottawa", "35")));
        Locale.setDefault(Locale.CANADA_FRENCH);
        // Under a French Canadian locale with both geocodes matching, the fr-CA block wins.
        assertEquals("fr", headline(block("en-CA", "en", "3506008"), block("fr-CA", "fr", "3506008")));
        PrefsManager.getInstance().saveGeocodes(Collections.singletonList(2423));
        // With saved geocode 2423, the block for 2423027 is picked over 2481017.
        assertEquals("quebec", headline(block("fr-CA", "gatineau", "2481017"), block("fr-CA", "quebec", "2423027")));
    }

    @Test
    public void theEpicentreGrowsWithTheMagnitude() {
        String[] headlines = {"quake", "M=2.9 x", "M=3 x", "M=4.6 x", "M=5.0 x", "M=? x", "Quake, M=6.1"};
        // Read in pairs with headlines. Without "M=", or with an unreadable value or 2.9, the
        // result is 25000 m; 3 gives 50000, 4.6 gives 100000, and 5.0 and 6.1 give 150000.
        float[] metres = {25000, 25000, 50000, 100000, 150000, 25000, 150000};
        for (int i = 0; i < headlines.length; i++) {
            CapResponse.CapInfo info = new CapResponse.CapInfo();
            info.headline = headlines[i];
            assertEquals(headlines[i], metres[i], info.getDistance(), 0);
        }
    }

    @Test
    public void anAlertsLanguageAndStateComeFromItsText() throws IOException {
        // Under the locale in force when the test began, the alert counts as English.
        assertEquals("en", alert("'event_en':'fire','event_fr':'Alerte'").getAlertLanguage());
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("fr", alert("'event_en':'fire','event_fr':'feu'").getAlertLanguage());

        // An alert with no fields is active and not an admin message; an expired state or a
        // Cancelled type makes it inactive.
        assertTrue(alert("").isActive());
        assertFalse(alert("'state':'expired','type_en':'issued'").isActive());
        assertFalse(alert("'state':'active','type_en':'Cancelled'").isActive());
        assertFalse(alert("").isAdminMessage());
    }

    @Test
    public void listsGetBulletsNumbersOrLettersAndNestedOnesOneMoreIndent() {
        // overrideTags rewrites the list tags, the uppercase UL included, before Html.fromHtml
        // hands them to the tag handler.
        String html = HtmlTagHandler.overrideTags("<p>Do this:</p><UL><li>a<ol><li>b</li><li>c</li></ol></li><li>d</li></UL>");
        Spanned numbered = Html.fromHtml(html, null, new HtmlTagHandler(RuntimeEnvironment.getApplication(), new TextPaint()));
        assertEquals("Do this:\n\n\u2022 a\n1. b\n2. c\n\u2022 d", numbered.toString().trim());
        // The nested item's indent, summed from the LeadingMarginSpans over it, is twice the outer
        // item's; "d" is back at the outer indent.
        assertEquals(2 * indent(numbered, "\u2022 a"), indent(numbered, "1. b"));
        assertEquals(indent(numbered, "\u2022 a"), indent(numbered, "\u2022 d"));

        HtmlTagHandler letters = new HtmlTagHandler(RuntimeEnvironment.getApplication(), new TextPaint());
        // With alpha items on, ordered items read "a.", "b." instead of "1.", "2.".
        letters.setUsesAlphaListItems(true);
        assertEquals("Do this:\n\n\u2022 a\na. b\nb. c\n\u2022 d", Html.fromHtml(html, null, letters).toString().trim());
    }

    /** Saves the place (unless 0), fetches its alerts until the alert's CAP is in, opens details. */
    private static ActivityController<AlertDetailsActivity> open(int geocode, String id) {
        // setup runs the activity through resume, and idle then runs the queued work that fills
        // the screen.
        ActivityController<AlertDetailsActivity> controller = Robolectric.buildActivity(AlertDetailsActivity.class,
                AlertDetailsActivity.newIntent(RuntimeEnvironment.getApplication(), load(geocode, id))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AlertsResponse.Alert load(int geocode, String id) {
        // 0 leaves the saved geocodes untouched.
        if (geocode != 0) {
            PrefsManager.getInstance().saveGeocodes(Collections.singletonList(geocode));
        }
        AlertsManager manager = AlertableApp.getAlertsManager();
        // Alerts fetched earlier in the same test are reused. The await also requires the CAP, so
        // callers can read it at once.
        if (manager.getAlertById(id) == null) {
            manager.fetchAlerts();
            await(() -> manager.getAlertById(id) != null && manager.getCap(manager.getAlertById(id)) != null);
        }
        return manager.getAlertById(id);
    }

    private static GoogleMap map(AlertDetailsActivity a) {
        // A one-element array lets the callback hand the map out; idle delivers the async callback
        // before it is read.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String text(AlertDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A list item's first-line indent: the margins over it added, as a layout does. */
    private static int indent(Spanned text, String item) {
        int at = text.toString().indexOf(item), sum = 0;
        // Sums every margin span covering the item's first character, including those of enclosing
        // lists.
        for (LeadingMarginSpan span : text.getSpans(at, at + 1, LeadingMarginSpan.class)) {
            sum += span.getLeadingMargin(true);
        }
        return sum;
    }

    private static String block(String language, String headline, String geocode) {
        // Written with single quotes, which parse turns into double quotes.
        return "{'language':'" + language + "','headline':'" + headline + "','area':[{'geocode':[{'value':'" + geocode + "'}]}]}";
    }

    private static String headline(String... blocks) throws IOException {
        // getInfo takes an alert when choosing a block; one with no fields is enough here.
        return parse(CapResponse.CapAlert.class, "{'info':[" + String.join(",", blocks) + "]}").getInfo(alert("")).headline;
    }

    private static AlertsResponse.Alert alert(String fields) throws IOException {
        return parse(AlertsResponse.Alert.class, "{" + fields + "}");
    }

    private static <T> T parse(Class<T> type, String json) throws IOException {
        // Every ' becomes ", so the test JSON can be single-quoted; a value holding an apostrophe
        // would break it.
        return new Moshi.Builder().build().adapter(type).fromJson(json.replace('\'', '"'));
    }
}
