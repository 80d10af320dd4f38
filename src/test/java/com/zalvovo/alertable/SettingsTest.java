/*
 * Covers alert-type filters, settings switches and the screens they open, the FAQ web view and
 * feedback mail, and saving while offline. onboard, sentPrefs and onboarded are shared with other
 * test classes. Offline is simulated by pointing the server property at an unreachable address,
 * clearing ApiManager's cached instance and broadcasting a connectivity change. The @After method
 * puts the real URL back.
 */
package com.zalvovo.alertable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvovo.alertable.activities.*;
import com.zalvovo.alertable.adapters.FilterPreference;
import com.zalvovo.alertable.api.ApiManager;
import com.zalvovo.alertable.managers.PrefsManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;


/**
 * Alert types, settings, the FAQ and working offline.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Null until the server has a device record; otherwise it returns the preferences that device
     * last sent.
     */
    static Map<String, Object> sentPrefs() {
        return device() == null ? null : device().prefs;
    }

    /**
     * Stores one place and a completed onboarding directly, without any screens.
     */
    static void onboard() {
        PrefsManager.getInstance().saveGeocodes(List.of(3506008));
        PrefsManager.getInstance().saveOnboardingComplete(true);
    }

    /** Opens the screen for a user with a place, once its first preferences reached the server. */
    static <T extends Activity> T onboarded(Class<T> screen) {
        onboard();
        T activity = Robolectric.setupActivity(screen);
        await(() -> sentPrefs() != null);
        return activity;
    }

    /**
     * Clicks a switch and waits until the server holds the expected value under key. equals is
     * type-sensitive, so numbers must be given as Double.
     */
    private static void flip(Activity activity, int id, String key, Object sent) {
        activity.findViewById(id).performClick();
        await(() -> sent.equals(sentPrefs().get(key)));
    }

    /**
     * Null when no top bar is among the activity's views.
     */
    private static TextView snackText(Activity activity) {
        return activity.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
    }

    @After
    public void serverBack() {
        // connect changes this system property, and the property would otherwise carry into later
        // tests in the same JVM.
        System.setProperty("alertable.server", server().url());
    }

    @Test
    public void turningTornadoesOffIsStoredAndSendsItsCode() {
        ExpandableListView list = onboarded(AlertFiltersActivity.class).findViewById(R.id.lvExp);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Builds every child row and unchecks only the Tornadoes switch, relying on that switch's
        // own change listener to save and send.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Switch row = adapter.getChildView(g, c, false, null, list).findViewById(R.id.filterSwitch);
                if (row.getText().toString().equals("Tornadoes")) row.setChecked(false);
            }
        }
        // The sent filter then holds only the tornado code.
        await(() -> Map.of("tornado", 1.0).equals(sentPrefs().get("filter")));
        for (FilterPreference type : PrefsManager.getInstance().getFilterTypePreferences("weather")) {
            // Every other weather type stays enabled; the code is the failure message.
            assertEquals(type.code, !type.code.equals("tornado"), type.enabled);
        }
    }

    @Test
    public void settingsAreSavedAndSentAndOpenTheirScreens() {
        SettingsActivity settings = onboarded(SettingsActivity.class);
        // Advisories turned off is sent as 0.0, and advisory sound turned on as 1.0.
        flip(settings, R.id.advisories_switch, "advisories", 0.0);
        flip(settings, R.id.priority_sound_switch, "priority_id", "on");
        flip(settings, R.id.advisory_sound_switch, "advisory_sound", 1.0);
        PrefsManager prefs = PrefsManager.getInstance();
        assertFalse(prefs.getAdvisoriesPreference());
        assertTrue(prefs.getPrioritySound() && prefs.getAdvisorySoundPreference());

        // Parallel arrays: each settings entry must start its screen, in this order.
        int[] entries = {R.id.settings_locations, R.id.settings_faq, R.id.settings_alert_types};
        Class<?>[] screens = {SettingsLocationsActivity.class, FAQActivity.class, AlertFiltersActivity.class};
        Intent next = null;
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // The last intent opens alert types. With the settings made above, every group shows the
        // disabled-level instruction.
        AlertFiltersActivity types = Robolectric.buildActivity(AlertFiltersActivity.class, next).setup().get();
        ExpandableListView list = types.findViewById(R.id.lvExp);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            TextView text = list.getExpandableListAdapter().getGroupView(g, true, null, list).findViewById(R.id.disabledInstruction);
            assertEquals(View.VISIBLE, text.getVisibility());
            assertEquals(types.getString(R.string.disabled_level_filter), text.getText().toString());
        }
    }

    @Test
    public void faqKeepsItsOwnLinksAndMailsFeedback() {
        FAQActivity faq = Robolectric.setupActivity(FAQActivity.class);
        WebView web = faq.findViewById(R.id.web_view);
        assertEquals(Globals.getFaqUrl(), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link inside the FAQ stays in the web view: it returns false and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, Globals.getFaqUrl() + "#follow-me"));
        assertNull(shadowOf(faq).getNextStartedActivity());
        // Other sites and the server's alert pages leave the web view as ACTION_VIEW intents for
        // the exact URL.
        for (String other : new String[]{"https://www.canada.ca/en.html", Globals.getServerUrl() + "alerts/a1.html"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, other));
            Intent view = shadowOf(faq).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(other, view.getDataString());
        }

        faq.findViewById(R.id.btnFeedBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Feedback opens a chooser wrapping a mailto SENDTO intent with the support address and
        // subject.
        Intent chooser = shadowOf(faq).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + faq.getString(R.string.support_email), mail.getDataString());
        assertEquals(faq.getString(R.string.faq_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aChangeMadeOfflineIsSentWhenTheConnectionReturns() throws Exception {
        SettingsActivity settings = onboarded(SettingsActivity.class);
        // Kept so the connection can be restored later.
        NetworkInfo online = settings.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connect(settings, null, "http://localhost:1/");
        assertEquals("Reconnect to save settings", snackText(settings).getText().toString());

        settings.findViewById(R.id.advisories_switch).performClick();
        // While offline, the change is only marked pending, and the server still holds the earlier
        // value.
        await(() -> PrefsManager.getInstance().isSavePending());
        assertEquals(1.0, sentPrefs().get("advisories"));

        connect(settings, online, server().url());
        // Reconnecting sends the pending change, clears the pending flag and removes the bar.
        await(() -> Double.valueOf(0).equals(sentPrefs().get("advisories")));
        assertFalse(PrefsManager.getInstance().isSavePending());
        assertNull(snackText(settings));
    }

    @Test
    public void screensWithoutTheirOwnHandlersShowTheOfflineBarToo() throws Exception {
        FAQActivity faq = onboarded(FAQActivity.class);
        NetworkInfo online = faq.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connect(faq, null, "http://localhost:1/");
        // This screen shows the generic no-connection text rather than the settings screen's own
        // message.
        assertEquals(faq.getString(R.string.no_connection_message), snackText(faq).getText().toString());
        connect(faq, online, server().url());
        assertNull(snackText(faq));
    }

    /** Sets the network state and where the app's requests go: offline, they reach nothing. */
    private static void connect(Activity activity, NetworkInfo network, String serverUrl) throws Exception {
        // The URL is set before the cached instance is cleared, so the instance built next sees
        // the new address.
        System.setProperty("alertable.server", serverUrl);
        // Clears the static instance field by reflection so the next request builds a fresh
        // ApiManager.
        Field api = ApiManager.class.getDeclaredField("instance");
        api.setAccessible(true);
        api.set(null, null);
        // A null NetworkInfo means no active network. The broadcast lets registered receivers
        // react, and idling runs them.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
