/*
 * Shows the full details of one alert, looked up by id in the shared alerts manager, together with
 * a map of its affected geometry. bindViews fills the header (title, date, sender, level and icon)
 * from the alert. bindCap fills the rest from the alert's CAP response: the description, the
 * affected areas, which saved user locations the alert covers, the safety instructions, the alert
 * criteria and the media resources. bindCap is reached from a CapLoadedEvent, from onMapReady
 * using a cached CAP, or again from bindViews after alerts reload. Map drawing needs googleMap,
 * which is null until onMapReady, so onMapReady binds the CAP again. Events are received only
 * between onStart and onStop, and interactionCount adjusts the store review prompt counter.
 */
package com.zalvovo.alertable.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.zalvovo.alertable.AlertableApp;
import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.AlertCriteriaResponse;
import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.AreaResponse;
import com.zalvovo.alertable.api.model.CapResponse;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.events.AlertsLoadedEvent;
import com.zalvovo.alertable.events.CapLoadedEvent;
import com.zalvovo.alertable.events.ConnectionChangedEvent;
import com.zalvovo.alertable.managers.AlertCriteriaManager;
import com.zalvovo.alertable.managers.PrefsManager;
import com.zalvovo.alertable.managers.StoreReviewPromptManager;
import com.zalvovo.alertable.utils.ColorUtils;
import com.zalvovo.alertable.utils.ImageMapper;
import com.zalvovo.alertable.utils.LabelProvider;
import com.zalvovo.alertable.utils.ResourceLabelProvider;
import com.zalvovo.alertable.utils.RoamingHelper;
import com.zalvovo.alertable.utils.ShareHelper;
import com.zalvovo.alertable.utils.StringUtils;
import com.zalvovo.alertable.utils.htmltags.HtmlTagHandler;
import com.zalvovo.alertable.utils.maps.TileProviderFactory;
import com.zalvovo.alertable.utils.maps.WMSTileProvider;
import com.zalvovo.alertable.views.EllipsizingTextView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * onCreate passes this activity to getMapAsync, so onMapReady is the point where the map becomes
 * available and the cached CAP can be drawn on it.
 */
public class AlertDetailsActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Only the alert id travels in the intent. bindViews resolves it through the alerts manager,
     * so the screen stays empty until that manager holds an alert with this id.
     */
    private static final String EXTRA_ALERT_ID = "alertId";
    /**
     * Only addJtsPolygon sets this z-index. It lifts the merged alert polygons above map objects
     * added without an explicit z-index, such as the radar tile overlay.
     */
    private static final int POLYGON_ZINDEX = 3;

    @BindView(R.id.icon) ImageView iconView;
    @BindView(R.id.icon_group) ViewGroup iconGroup;
    @BindView(R.id.level) TextView levelView;
    @BindView(R.id.roaming) TextView roamingView;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.date) TextView dateView;

    @BindView(R.id.issuer) TextView issuerView;
    /**
     * After setMaxLines, bindCap reads isEllipsized on this view to decide whether the expand
     * controls are offered.
     */
    @BindView(R.id.description) EllipsizingTextView descriptionView;
    @BindView(R.id.description_header) TextView descriptionHeaderView;
    @BindView(R.id.expand) ImageView expandView;
    @BindView(R.id.affected_areas_group) ViewGroup affectedAreasGroup;
    @BindView(R.id.affected_areas) EllipsizingTextView affectedAreasView;
    @BindView(R.id.affected_areas_expand) ImageView affectedAreasExpandView;
    @BindView(R.id.affected_areas_header) TextView affectedAreasHeaderView;
    @BindView(R.id.description_expand_label) TextView descriptionExpandLabel;
    @BindView(R.id.description_collapse_label) TextView descriptionCollapseLabel;
    @BindView(R.id.affected_areas_expand_label) TextView affectedAreasExpandLabel;
    @BindView(R.id.affected_areas_collapse_label) TextView affectedAreasCollapseLabel;
    @BindView(R.id.affected_areas_collapse_space) Space affectedAreasCollapseSpace;
    @BindView(R.id.collapse_space) Space collapseSpace;

    @BindView(R.id.video_layout) LinearLayout videoLayout;
    @BindView(R.id.video_view) WebView videoView;

    @BindView(R.id.audio_player_view) PlayerView audioPlayerView;
    @BindView(R.id.resources_layout) LinearLayout resourcesLayout;

    @BindView(R.id.images_layout) LinearLayout imagesLayout;

    @BindView(R.id.attachments_layout) LinearLayout attachmentsLayout;

    @BindView(R.id.logo_layout) LinearLayout logoLayout;

    @BindView(R.id.applies_to_locations) TextView appliesToLocationsView;
    @BindView(R.id.areas) TextView areasView;
    @BindView(R.id.safety_instructions) TextView safetyInstructionsView;
    @BindView(R.id.safety_instructions_header) TextView safetyInstructionsHeaderView;
    @BindView(R.id.wireless) TextView wireless;
    @BindView(R.id.about_wireless) LinearLayout aboutWireless;
    @BindView(R.id.about_wireless_header) TextView aboutWirelessHeader;
    @BindView(R.id.about_wireless_content) TextView aboutWirelessContent;
    @BindView(R.id.alert_criteria) LinearLayout alertCriteria;
    @BindView(R.id.alert_criteria_title) TextView alertCriteriaTitle;
    @BindView(R.id.alert_criteria_source) TextView alertCriteriaSource;
    @BindView(R.id.alert_criteria_content) TextView alertCriteriaContent;

    /**
     * overlayMapBitmap uses this view's position on screen to place the map snapshot inside the
     * shared image.
     */
    @BindView(R.id.map_layout) ViewGroup mapHolder;
    /**
     * This view sits over the map and receives touches first. The listener set on it in onCreate
     * decides whether the scroll view or the map gets each gesture.
     */
    @BindView(R.id.transparent_image) ImageView transparentImage;
    @BindView(R.id.scroll_view) ScrollView scrollView;
    @BindView(R.id.about_roaming) ViewGroup aboutRoamingView;
    @BindView(R.id.about_roaming_title) TextView aboutRoamingTitleView;
    @BindView(R.id.about_roaming_body) TextView aboutRoamingBodyView;

    /**
     * The whole details group is drawn into the shared bitmap, and its top edge on screen is the
     * origin for the map offset.
     */
    @BindView(R.id.alert_details_group) LinearLayout alertDetailsViewGroup;

    @BindView(R.id.language_only) TextView languageOnlyView;

    /**
     * Its checked state is restored from preferences in onCreate. Every change is routed through
     * onRadarToggled.
     */
    @BindView(R.id.radar_toggle) protected CompoundButton radarToggle;

    /**
     * Null until onMapReady. setupPolygonsForCap, addCircle and addPolygon return early while it
     * is null.
     */
    private GoogleMap googleMap;
    /**
     * Replaced by a fresh builder on every setupPolygonsForCap call. The polygon loop,
     * addCircleBoundsToBuilder and addPolygon add points to it, and the camera is fitted to the
     * bounds it produces.
     */
    private LatLngBounds.Builder latLngBoundsBuilder;

    /**
     * Toggled only by onExpandClick. A later bindCap does not reset it, so it keeps tracking the
     * last user choice.
     */
    private boolean descriptionExpanded = false;
    private boolean affectedAreasExpanded = false;

    /**
     * The split area names are kept here so onAffectedAreasExpandClick can rejoin them with
     * newlines when expanded and with commas when collapsed.
     */
    private List<String> affectedAreasList;
    /**
     * Null when the id from the intent is not found in the manager. bindCap and the share action
     * rely on it being set.
     */
    private AlertsResponse.Alert alert;
    /**
     * The CAP most recently bound. bindViews rebinds it after an alerts reload, and the share
     * action refuses to run without it.
     */
    private CapResponse cap;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * One player per activity: created in onCreate, paused in onStop and released in onDestroy.
     * bindCap prepares it with each audio resource it finds.
     */
    private SimpleExoPlayer audioPlayer;

    /**
     * Built once and reused, because googleMap.clear in setupPolygonsForCap removes the overlay
     * and it has to be added again on every redraw.
     */
    private TileOverlayOptions radarTileOverlayOptions;
    /**
     * Holds the overlay from the latest redraw so onRadarToggled can show or hide it. It stays
     * null before the first draw.
     */
    private TileOverlay radarTileOverlay;

    /**
     * Counts onUserInteraction calls for this visit and is reset in onCreate and onStart. Only the
     * first interaction adds to the review counter. Leaving through home, back or up after only
     * one or two interactions takes that point back.
     */
    private int interactionCount = 0;

    /**
     * Puts only the alert id into the intent. The receiving activity needs the alert to already be
     * held by the alerts manager, or it waits for an AlertsLoadedEvent.
     */
    public static Intent newIntent(Context context, AlertsResponse.Alert alert) {
        Intent intent = new Intent(context, AlertDetailsActivity.class);
        intent.putExtra(EXTRA_ALERT_ID, alert.getId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interactionCount = 0;

        setContentView(R.layout.activity_alert_details);

        // Binding must come before bindViews and the listener setup below, because every @BindView
        // field is null until this call.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeActionContentDescription(R.string.content_description_back_to_main);

        // The fragment delivers the map asynchronously to onMapReady. Until then googleMap is null
        // and any CAP bound in the meantime draws text but no shapes.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // On a fresh create the cap field is still null, so this fills only the header. The CAP
        // sections follow from a CapLoadedEvent or from onMapReady.
        bindViews();

        /*
         * Workaround for Map being inside ScrollView.
         */
        transparentImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On DOWN and MOVE the scroll view is told not to intercept, and returning false
                // lets the touch fall through to the map, so a drag pans the map instead of
                // scrolling the page. UP hands control back to the scroll view and consumes the
                // event. All other actions are consumed without changing interception.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    default:
                        return true;
                }
            }
        });

        // The snackbar reflects connectivity at creation time. onConnectionChangedEvent updates it
        // afterwards.
        if (isNetworkAvailable()) {
            hideSnackBar();
        } else {
            showSnackBar(getString(R.string.no_connection_message_details));
        }

        StoreReviewPromptManager.getInstance(AlertDetailsActivity.this).promptForReview(this);

        // The player is attached to its view here, but it has no media until bindCap finds an
        // audio resource and prepares it.
        audioPlayer = ExoPlayerFactory.newSimpleInstance(this);
        audioPlayerView.setPlayer(audioPlayer);

        // If the stored value differs from the layout default, setChecked fires onRadarToggled.
        // That call saves the same value back and finds radarTileOverlay still null, so it has no
        // effect on the map.
        radarToggle.setChecked(PrefsManager.getInstance().getDetailsRadarVisible());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration lasts until onStop, so alert, CAP and connection events posted while the
        // activity is stopped are not received here.
        EventBus.getDefault().register(this);

        interactionCount = 0;

        // Alerts are fetched only when no request is in flight and none has been made before. This
        // avoids a duplicate fetch when the list was already loaded elsewhere. The result arrives
        // as an AlertsLoadedEvent.
        if (!AlertableApp.getAlertsManager().isLoadingAlerts && !AlertableApp.getAlertsManager().hasRequestedAlerts) {
            AlertableApp.getAlertsManager().fetchAlerts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

        if (audioPlayer != null) {
            // The player is paused rather than released, so playback can resume after a restart.
            // Release happens only in onDestroy.
            audioPlayer.setPlayWhenReady(false);
        }
    }

    private void bindViews() {
        // Looks up the alert on every call, so a reload through onAlertsLoadedEvent picks up the
        // manager's newest copy of the alert.
        alert = AlertableApp.getAlertsManager().getAlertById(getIntent().getStringExtra(EXTRA_ALERT_ID));

        if (alert == null) {
            // With no matching alert, the layout keeps its defaults and cap is not rebound. A
            // later successful AlertsLoadedEvent calls this method again.
            return;
        }

        // When the alert's language differs from the preferred one, a notice is shown and the two
        // section headers are taken from the alert's language. Otherwise the headers keep their
        // layout text.
        if (!alert.getAlertLanguage().equalsIgnoreCase(Globals.getPreferredLanguage())) {
            languageOnlyView.setVisibility(View.VISIBLE);
            descriptionHeaderView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.description));
            safetyInstructionsHeaderView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.safety_instructions));
        }

        // The roaming badge and its explanation are shown together, only when RoamingHelper
        // reports that the alert is outside the home province. Their text always follows the
        // alert's language.
        roamingView.setVisibility(RoamingHelper.inHomeProvince(alert) ? View.GONE : View.VISIBLE);
        aboutRoamingView.setVisibility(RoamingHelper.inHomeProvince(alert) ? View.GONE : View.VISIBLE);
        roamingView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.roaming));
        aboutRoamingTitleView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.about_roaming_header));
        aboutRoamingBodyView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.about_roaming_content));

        titleView.setText(StringUtils.capitalizeWords(alert.getEvent()));

        // The label defaults to the localized issued text. A typeEn of ended replaces it with the
        // cancelled text even when getType is non-null. Otherwise a non-null getType is used as
        // given.
        String type = StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.issued);
        if (alert.typeEn.equalsIgnoreCase("ended")) {
            type = StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.cancelled);
        } else if (alert.getType() != null) {
            type = alert.getType();
        }
        // The pattern comes from a localized resource in the alert's language, and times are shown
        // in the device's zone with the alert's locale, so month names match the alert text.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.alert_date_format))
                .withZone(ZoneId.systemDefault())
                .withLocale(new Locale(alert.getAlertLanguage()));

        if (alert.sent != null) {
            // sent must be an ISO zoned date-time, or parsing throws. When sent is null the date
            // view keeps its previous text.
            dateView.setText(String.format("%s %s", type, formatter.format(DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(alert.sent))));
        }

        issuerView.setText(String.format("%s %s", StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.sender_prefix), alert.getAuthor()));

        // The icon depends on the alert code and on whether the alert is critical and active. The
        // background colour comes from the same mapper that colours the map shapes.
        iconView.setImageResource(ImageMapper.getAlertResourceId(this, alert.getCode(), alert.isCritical(), alert.isActive()));
        iconGroup.setBackgroundColor(ImageMapper.getAlertImageBackgroundColor(this, alert));

        // Checked in order: critical, then admin message, then advisory or information level, and
        // any other level falls to the last branch. For example, a non-critical alert with level
        // warning gets the test label and title.
        if (alert.isCritical()) {
            levelView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.icon_label_critical));
            levelView.setTextColor(getResources().getColor(R.color.white));
            setTitle(getString(R.string.critical_alert_title));
        } else if (alert.isAdminMessage()) {
            levelView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.icon_label_system));
            levelView.setTextColor(getResources().getColor(R.color.black));
            setTitle(getString(R.string.system_alert_title));
        } else if (alert.level.equalsIgnoreCase("advisory") || alert.level.equalsIgnoreCase("information")) {
            levelView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.icon_label_advisory));
            levelView.setTextColor(getResources().getColor(R.color.black));
            setTitle(getString(R.string.advisory_alert_title));
        } else {
            levelView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.icon_label_test));
            levelView.setTextColor(getResources().getColor(R.color.black));
            setTitle(getString(R.string.test_alert_title));
        }

        // When a CAP was bound before, for example before an alerts reload, it is bound again so
        // every section matches the refreshed alert.
        if (cap != null) {
            bindCap(cap);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCapLoadedEvent(CapLoadedEvent event) {
        // Ids are compared trimmed and case-insensitively. Nothing is bound while the alert is not
        // found.
        if (alert != null && event.getAlert().getId().trim().equalsIgnoreCase(alert.getId().trim())) {
            // bindCap also stores the CAP in the cap field, which bindViews and the share action
            // read later.
            bindCap(event.getCapResponse());
        }
    }

    @Override
    protected void onDestroy() {
        // The web view and player are released with the activity; a recreated one makes its own.
        if (videoView != null) {
            videoView.destroy();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onDestroy();
    }

    private void bindCap(final CapResponse cap) {
        // Stored first so a later bindViews call and the share action can reach this CAP even if
        // binding stops part-way.
        this.cap = cap;

        // The info block is chosen by the alert, and setupPolygonsForCap and the share action
        // choose it the same way.
        final CapResponse.CapInfo info = cap.alert.getInfo(alert);

        String appliesTo = AlertableApp.getAlertsManager().getAlertLocationName(alert);
        areasView.setText(appliesTo);

        if (info.description != null && !info.description.isEmpty()) {
            String description = info.description;
            // The ### markers are removed before parsing so they do not turn into markdown
            // headings.
            description = description.replaceAll("###", "");

            Parser parser = Parser.builder().build();
            Node document = parser.parse(description);
            HtmlRenderer renderer = HtmlRenderer
                    .builder()
                    .build();
            String renderedHtml = renderer.render(document);
            // Html.fromHtml drops raw newlines, so each one becomes a br tag. The next line
            // removes the extra break between paragraphs. For example, a p tag, a newline and a
            // second p tag become two adjacent paragraphs without an added blank line.
            renderedHtml = renderedHtml.replaceAll("\n", "<br/>");
            renderedHtml = renderedHtml.replaceAll("</p><br/><p>", "</p><p>");
            descriptionView.setText(StringUtils.trimTrailingWhitespace(Html.fromHtml(renderedHtml)));

            // The description starts collapsed at five lines. This check can run before layout, so
            // the global layout listener below repeats the decision once the text has real lines.
            descriptionView.setMaxLines(5);

            if (descriptionView.isEllipsized()) {
                expandView.setVisibility(View.VISIBLE);
                descriptionExpandLabel.setVisibility(View.VISIBLE);
                collapseSpace.setVisibility(View.GONE);
                descriptionView.setOnClickListener(this::onExpandClick);
                expandView.setOnClickListener(this::onExpandClick);
                descriptionExpandLabel.setOnClickListener(this::onExpandClick);
                descriptionCollapseLabel.setOnClickListener(this::onExpandClick);
            } else {
                descriptionView.setOnClickListener(null);
                expandView.setOnClickListener(null);
                descriptionExpandLabel.setOnClickListener(null);
                descriptionCollapseLabel.setOnClickListener(null);
            }

            // The listener runs after each layout pass. Controls are shown when there are more
            // than five lines, or when five or fewer are shown with an ellipsis. The expand label
            // stays only while the text is ellipsized, so it hides once onExpandClick shows every
            // line. The listener is never removed, and every bindCap call adds another one.
            ViewTreeObserver vto = descriptionView.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Layout layout = descriptionView.getLayout();
                        if (layout != null) {
                            int lines = layout.getLineCount();
                            if ((lines <= 5 && descriptionView.isEllipsized()) || lines > 5) {
                                expandView.setVisibility(View.VISIBLE);
                                if (descriptionView.isEllipsized()) {
                                    descriptionExpandLabel.setVisibility(View.VISIBLE);
                                } else {
                                    descriptionExpandLabel.setVisibility(View.GONE);
                                }
                                collapseSpace.setVisibility(View.GONE);
                                descriptionView.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                                expandView.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                                descriptionExpandLabel.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                                descriptionCollapseLabel.setOnClickListener(AlertDetailsActivity.this::onExpandClick);
                            } else {
                                expandView.setVisibility(View.GONE);
                                collapseSpace.setVisibility(View.VISIBLE);
                                descriptionView.setOnClickListener(null);
                                expandView.setOnClickListener(null);
                                descriptionExpandLabel.setOnClickListener(null);
                                descriptionCollapseLabel.setOnClickListener(null);
                            }
                        } else {
                            expandView.setVisibility(View.GONE);
                            collapseSpace.setVisibility(View.VISIBLE);
                            descriptionView.setOnClickListener(null);
                            expandView.setOnClickListener(null);
                            descriptionExpandLabel.setOnClickListener(null);
                            descriptionCollapseLabel.setOnClickListener(null);
                        }
                    }
                });
            }

            // Markdown that renders to no visible text falls back to the localized no-description
            // message in italics, the same as a missing description.
            if (descriptionView.getText().toString().isEmpty()) {
                descriptionView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.no_description_message
                ));
                descriptionView.setTypeface(descriptionView.getTypeface(), Typeface.ITALIC);
            }
        } else {
            descriptionView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.no_description_message));
            descriptionView.setTypeface(descriptionView.getTypeface(), Typeface.ITALIC);
        }

        if (info.area != null && !info.area.isEmpty()) {
            affectedAreasGroup.setVisibility(View.VISIBLE);

            // The header count is the number of CAP areas, taken before any splitting. One area
            // whose text is A, B, C produces a count of 1 but three listed names.
            affectedAreasHeaderView.setText(String.format(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.affected_areas), info.area.size()));

            List<String> areaResult = new ArrayList<>();
            List<AreaResponse.Geocode> areaGeocodes = new ArrayList<>();
            for (CapResponse.CapArea area : info.area) {
                areaResult.add(area.areaDesc);
                areaGeocodes.addAll(area.getGeocodes());
            }

            // A single description without a newline is treated as a comma-separated list.
            // Descriptions containing newlines, or several areas, are kept whole.
            if (areaResult.size() == 1 && !areaResult.get(0).contains("\n")) {
                areaResult = Arrays.asList(areaResult.get(0).split(", "));
            }

            affectedAreasList = areaResult;
            affectedAreasView.setText(TextUtils.join(", ", areaResult));

            // The area list starts collapsed to one line, and the listener below redoes the expand
            // decision after layout, as it does for the description.
            affectedAreasView.setMaxLines(1);

            if (affectedAreasView.isEllipsized()) {
                affectedAreasExpandView.setVisibility(View.VISIBLE);
                affectedAreasExpandLabel.setVisibility(View.VISIBLE);
                affectedAreasCollapseSpace.setVisibility(View.GONE);
                affectedAreasView.setOnClickListener(this::onAffectedAreasExpandClick);
                affectedAreasExpandView.setOnClickListener(this::onAffectedAreasExpandClick);
                affectedAreasExpandLabel.setOnClickListener(this::onAffectedAreasExpandClick);
                affectedAreasCollapseLabel.setOnClickListener(this::onAffectedAreasExpandClick);
            } else {
                affectedAreasView.setOnClickListener(null);
                affectedAreasExpandView.setOnClickListener(null);
                affectedAreasExpandLabel.setOnClickListener(null);
                affectedAreasCollapseLabel.setOnClickListener(null);
            }

            ViewTreeObserver vto = affectedAreasView.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Layout layout = affectedAreasView.getLayout();
                        if (layout != null) {
                            int lines = layout.getLineCount();
                            if ((lines <= 1 && affectedAreasView.isEllipsized()) || lines > 1) {
                                affectedAreasExpandView.setVisibility(View.VISIBLE);
                                if (affectedAreasView.isEllipsized()) {
                                    affectedAreasExpandLabel.setVisibility(View.VISIBLE);
                                } else {
                                    affectedAreasExpandLabel.setVisibility(View.GONE);
                                }
                                affectedAreasCollapseSpace.setVisibility(View.GONE);
                                affectedAreasView.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                                affectedAreasExpandView.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                                affectedAreasExpandLabel.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                                affectedAreasCollapseLabel.setOnClickListener(AlertDetailsActivity.this::onAffectedAreasExpandClick);
                            } else {
                                affectedAreasExpandView.setVisibility(View.GONE);
                                affectedAreasCollapseSpace.setVisibility(View.VISIBLE);
                                affectedAreasView.setOnClickListener(null);
                                affectedAreasExpandView.setOnClickListener(null);
                                affectedAreasExpandLabel.setOnClickListener(null);
                                affectedAreasCollapseLabel.setOnClickListener(null);
                            }
                        } else {
                            affectedAreasExpandView.setVisibility(View.GONE);
                            affectedAreasCollapseSpace.setVisibility(View.VISIBLE);
                            affectedAreasView.setOnClickListener(null);
                            affectedAreasExpandView.setOnClickListener(null);
                            affectedAreasExpandLabel.setOnClickListener(null);
                            affectedAreasCollapseLabel.setOnClickListener(null);
                        }
                    }
                });
            }

            // An empty joined string, such as one area with a blank description, hides the whole
            // group.
            if (affectedAreasView.getText().toString().isEmpty()) {
                affectedAreasGroup.setVisibility(View.GONE);
            }

            // Resolves template label keys of saved locations to display text. It stays null if
            // construction throws.
            LabelProvider labelProvider = null;
            try {
                labelProvider = new ResourceLabelProvider(getResources());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The set removes duplicate geocode values across areas, so each area geocode is
            // compared once per user geocode.
            Set<String> areaGeocodesResult = new HashSet<>();

            for (AreaResponse.Geocode areaGeocode : areaGeocodes) {
                areaGeocodesResult.add(areaGeocode.value);
            }

            // Saved locations are read with the preferred language locale.
            List<UserLocation> userLocationList = PrefsManager.getInstance().getUserLocations(new Locale((Globals.getPreferredLanguage())));

            Set<String> userLabels = new HashSet<>();
            Set<String> userLocations = new HashSet<>();

            // Counts saved locations with at least one geocode match, not matching pairs. A
            // location whose label is added on several matches still counts once.
            int count = 0;
            for (UserLocation userLocation : userLocationList) {
                Boolean isApplicable = false;
                for (String geocode : userLocation.getGeocodes()) {
                    for (String areaGeocode : areaGeocodesResult) {
                        // A match is a prefix in either direction. A user geocode 35 matches an
                        // area geocode 3520, and the reverse also matches.
                        if (areaGeocode.startsWith(geocode) || geocode.startsWith(areaGeocode)) {
                            isApplicable = true;
                            String label = userLocation.label;

                            // Label order is: the location's own label, then the template label
                            // unless the template is NONE, then a text built from the name and
                            // subtitle.
                            if ((label == null || label.isEmpty()) && !userLocation.templateLabel.equals("NONE")) {
                                label = labelProvider.getLabelByKey(userLocation.templateLabel).text;
                            }

                            if (label == null || label.isEmpty()) {
                                String labelText = userLocation.getName();
                                String subtitle = userLocation.subTitle;
                                if (subtitle != null) {
                                    subtitle = subtitle.replace("Canada", "");
                                    labelText = labelText + " " + subtitle;
                                }

                                // For example, name Town with subtitle Province, Canada becomes
                                // Town Province, , which becomes Town Province after the commas
                                // are replaced and the text is trimmed.
                                labelText = labelText.replaceAll(", ", " ").trim();
                                userLocations.add(labelText);
                            } else {
                                userLabels.add(label);
                            }
                        }
                    }
                }

                if (isApplicable) {
                    count++;
                }
            }

            // The two sets drop duplicate names. Custom labels are sorted and listed before the
            // sorted built names, so the first entries shown are labels.
            ArrayList<String> labels = new ArrayList<>(userLabels);
            ArrayList<String> locations = new ArrayList<>(userLocations);

            Collections.sort(labels);
            Collections.sort(locations);

            ArrayList<String> appliesToList = new ArrayList<>();
            appliesToList.addAll(labels);
            appliesToList.addAll(locations);

            String appliesToLocations = "";

            String appliesToFormat_SingleLocation = getString(R.string.applies_to_one_location_format);
            String appliesToFormat_MultipleLocations = getString(R.string.applies_to_many_locations_format);
            String appliesToFormat_MultipleLocations_OneMatched = getString(R.string.applies_to_one_other_location_suffix);
            String appliesToFormat_MultipleLocations_ManyMatched = getString(R.string.applies_to_many_other_locations_format);

            // One match uses the single-location format with the first name. More matches show the
            // first two names, or one if the list is shorter. A suffix follows when both count and
            // list size are exactly 3, or both exceed 3. For example, count 5 with five names
            // shows two names and passes 3 to the many-others format.
            if (count > 0) {
                if (count == 1) {
                    appliesToLocations = String.format(appliesToFormat_SingleLocation, appliesToList.get(0));
                } else {
                    if (appliesToList.size() > 1) {
                        appliesToLocations = String.format(appliesToFormat_MultipleLocations, (appliesToList.get(0) + ", " + appliesToList.get(1)));
                    } else {
                        appliesToLocations = String.format(appliesToFormat_MultipleLocations, appliesToList.get(0));
                    }

                    if (count == 3 && appliesToList.size() == 3) {
                        appliesToLocations = appliesToLocations + appliesToFormat_MultipleLocations_OneMatched;
                    } else if (count > 3 && appliesToList.size() > 3) {
                        appliesToLocations = appliesToLocations + String.format(appliesToFormat_MultipleLocations_ManyMatched, count - 2);
                    }
                }
            }

            // An empty result, when no saved location matched, hides the line.
            if (!appliesToLocations.isEmpty()) {
                appliesToLocationsView.setText(appliesToLocations);
                appliesToLocationsView.setVisibility(View.VISIBLE);
            } else {
                appliesToLocationsView.setVisibility(View.GONE);
            }
        } else {
            affectedAreasGroup.setVisibility(View.GONE);
            appliesToLocationsView.setVisibility(View.GONE);
        }

        String instruction = info.instruction;
        if (instruction != null && !instruction.isEmpty()) {

            // After formatting, pre and code wrappers are removed so the instructions render as
            // normal text instead of a code block.
            instruction = StringUtils.formatInstructions(instruction);
            instruction = instruction.replace("<pre><code>", "").replace("</code></pre>", "");

            HtmlTagHandler htmlTagHandler = new HtmlTagHandler(this, new TextPaint());
            // The tag handler renders list items with alphabetic markers.
            htmlTagHandler.setUsesAlphaListItems(true);
            Spanned fromHTML = Html.fromHtml(HtmlTagHandler.overrideTags(instruction), null, htmlTagHandler);
            SpannableString spanString = new SpannableString(fromHTML);

            // Each blank line becomes a 10 dp span over the second newline only. For a match at 10
            // to 12, the span covers 11 to 12, which shortens the gap between paragraphs without
            // touching the text.
            Pattern pattern = Pattern.compile("\n\n");
            Matcher matcher = pattern.matcher(fromHTML);
            while (matcher.find()) {
                spanString.setSpan(
                        new AbsoluteSizeSpan(10, true),
                        matcher.start() + 1,
                        matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            safetyInstructionsView.setText(spanString);
        } else {
            // The trailing newline adds one empty line below the italic placeholder.
            safetyInstructionsView.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.no_instructions_message) + "\n");
            safetyInstructionsView.setTypeface(safetyInstructionsView.getTypeface(), Typeface.ITALIC);
        }

        // This draws only when the map is ready. Otherwise onMapReady calls bindCap again and the
        // shapes are drawn then.
        setupPolygonsForCap(cap, alert);

        // Hashtags are URL-encoded together with the hash sign, so #flood becomes %23flood after
        // the search prefix. Mentions drop the at sign, so @agency becomes agency after the
        // profile prefix. Other matches pass through unchanged.
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                String link = url;

                if (match.group().startsWith("#")) {
                    try {
                        link = URLEncoder.encode(match.group(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        link = match.group();
                    }
                } else if (match.group().startsWith("@")) {
                    link = match.group().substring(1);
                } else {
                    link = match.group();
                }
                return link;
            }
        };

        // Built-in link detection runs first. The custom patterns below then add mention, hashtag
        // and phone links to both text views.
        Linkify.addLinks(descriptionView, Linkify.ALL);
        Linkify.addLinks(safetyInstructionsView, Linkify.ALL);

        final Pattern MENTION_PATTERN = Pattern.compile("@([A-Za-zÀ-ü0-9_-]+)");

        Linkify.addLinks(descriptionView, MENTION_PATTERN, "http://www.twitter.com/", null, transformFilter);
        Linkify.addLinks(safetyInstructionsView, MENTION_PATTERN, "http://www.twitter.com/", null, transformFilter);

        final Pattern HASHTAG_PATTERN = Pattern.compile("#([A-Za-zÀ-ü0-9_-]+)");

        Linkify.addLinks(descriptionView, HASHTAG_PATTERN, "http://www.twitter.com/search/?q=", null, transformFilter);
        Linkify.addLinks(safetyInstructionsView, HASHTAG_PATTERN, "http://www.twitter.com/search/?q=", null, transformFilter);

        // Matches one or more digits from 2 to 9 followed by 11, so 911 becomes tel:911.
        final Pattern ABBREVIATED_PHONE_NUMBERS = Pattern.compile("([2-9]+)11");

        Linkify.addLinks(descriptionView, ABBREVIATED_PHONE_NUMBERS, "tel:", null, transformFilter);
        Linkify.addLinks(safetyInstructionsView, ABBREVIATED_PHONE_NUMBERS, "tel:", null, transformFilter);

        // The whole matched number text, separators included, follows the tel: prefix.
        final Pattern PHONE_NUMBER = Pattern.compile("(?:^||$)(\\+?\\d{1,2}[\\s.-]*)?(\\(?\\d{3}\\)?[\\s.-]*)?\\d{3}[\\s.-]*\\d{4}\\b");
        Linkify.addLinks(descriptionView, PHONE_NUMBER, "tel:", null, transformFilter);
        Linkify.addLinks(safetyInstructionsView, PHONE_NUMBER, "tel:", null, transformFilter);

        // The wireless explanation is markdown in the alert's language, rendered with the same
        // blank-line shrinking as the instructions.
        if (info.isWireless()) {
            String wireless = StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.about_wireless_content);
            Parser parser = Parser.builder().build();
            Node document = parser.parse(wireless);
            HtmlRenderer renderer = HtmlRenderer
                    .builder()
                    .build();
            String renderedHtml = renderer.render(document);

            HtmlTagHandler htmlTagHandler = new HtmlTagHandler(this, new TextPaint());
            Spanned fromHTML = Html.fromHtml(HtmlTagHandler.overrideTags(renderedHtml), null, htmlTagHandler);
            SpannableString spanString = new SpannableString(fromHTML);

            Pattern pattern = Pattern.compile("\n\n");
            Matcher matcher = pattern.matcher(fromHTML);
            while (matcher.find()) {
                spanString.setSpan(
                        new AbsoluteSizeSpan(10, true),
                        matcher.start() + 1,
                        matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            aboutWirelessContent.setText(spanString);
            Linkify.addLinks(aboutWirelessContent, Linkify.ALL);

            aboutWirelessHeader.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.about_wireless_header));
            aboutWireless.setVisibility(View.VISIBLE);

            // this. is needed because the local String named wireless hides the view field inside
            // this branch.
            this.wireless.setText(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.wireless_label).toUpperCase());
            this.wireless.setVisibility(View.VISIBLE);
        } else {
            aboutWireless.setVisibility(View.GONE);
            wireless.setVisibility(View.GONE);
        }

        AlertCriteriaManager alertCriteriaManager = AlertCriteriaManager.getInstance(getApplicationContext());
        // Criteria are looked up by alert code, sender and language. A null result hides the whole
        // criteria section.
        AlertCriteriaResponse.AlertCriteria localizedAlertCriteria = alertCriteriaManager.getAlertCriteria(alert.getCode(), alert.getAuthor(), alert.getAlertLanguage());

        if (localizedAlertCriteria!= null) {
            alertCriteriaTitle.setText(String.format(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.alert_criteria_title_format), StringUtils.capitalizeWords(localizedAlertCriteria.name).trim()));
            alertCriteriaSource.setText(String.format(StringUtils.getLocalizedString(this, alert.getAlertLanguage(), R.string.alert_criteria_source_format), localizedAlertCriteria.source));

            Parser parser = Parser.builder().build();
            Node document = parser.parse(localizedAlertCriteria.criteria);
            HtmlRenderer renderer = HtmlRenderer
                    .builder()
                    .build();
            String renderedHtml = renderer.render(document);

            HtmlTagHandler htmlTagHandler = new HtmlTagHandler(this, new TextPaint());
            Spanned fromHTML = Html.fromHtml(HtmlTagHandler.overrideTags(renderedHtml), null, htmlTagHandler);
            SpannableString spanString = new SpannableString(fromHTML);

            Pattern pattern = Pattern.compile("\n\n");
            Matcher matcher = pattern.matcher(fromHTML);
            while (matcher.find()) {
                spanString.setSpan(
                        new AbsoluteSizeSpan(10, true),
                        matcher.start() + 1,
                        matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            // The trailing newlines that the paragraph markup leaves are trimmed so no blank space
            // is left under the criteria.
            alertCriteriaContent.setText(StringUtils.trimTrailingWhitespace(spanString));

            alertCriteria.setVisibility(View.VISIBLE);
        } else {
            alertCriteria.setVisibility(View.GONE);
        }

        // Every resource section starts hidden and is shown only when a resource of its kind has a
        // valid URL. Views added by an earlier bind are removed first.
        resourcesLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        imagesLayout.setVisibility(View.GONE);
        imagesLayout.removeAllViews();
        attachmentsLayout.setVisibility(View.GONE);
        attachmentsLayout.removeAllViews();
        logoLayout.setVisibility(View.GONE);
        logoLayout.removeAllViews();

        if (info.resource != null) {
            for (CapResponse.CapResource resource : info.resource) {
                // Each audio resource adds another error listener and calls prepare again, so the
                // last audio resource in the list is the one the player holds. A playback error
                // hides the resources section.
                if (resource.mimeType != null && resource.mimeType.startsWith("audio") && resource.uri != null && URLUtil.isValidUrl(resource.uri)) {
                    audioPlayer.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            resourcesLayout.setVisibility(View.GONE);
                        }
                    });

                    resourcesLayout.setVisibility(View.VISIBLE);

                    Uri audioUri = Uri.parse(resource.uri);

                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
                    ExtractorMediaSource audioSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(audioUri);

                    audioPlayer.prepare(audioSource);
                } else if (resource.mimeType != null && resource.mimeType.startsWith("video") && resource.uri != null && URLUtil.isValidUrl(resource.uri)) {
                    videoLayout.setVisibility(View.VISIBLE);

                    // The URI is HTML-encoded before it goes into the src and href attributes of
                    // the generated page.
                    String encodedUri = TextUtils.htmlEncode(resource.uri);
                    String html = "<video " +
                            "style=\"width:100%\"" +
                            " controls=\"\" " +
                            "src=\"" + encodedUri + "\">" +
                            "<a href=\"" + encodedUri + "\">Download</a></video>";
                    videoView.loadData(html, "text/html; charset=utf-8", "UTF-8");

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();

                    // The web view height is 9/16 of the screen width. For example, a 1080 px wide
                    // screen gives 607 px.
                    double width = getResources().getDisplayMetrics().widthPixels;
                    layoutParams.height = (int) (width * (9d/16d));

                    videoView.setLayoutParams(layoutParams);
                } else if (resource.mimeType != null && resource.mimeType.startsWith("image") && resource.uri != null && URLUtil.isValidUrl(resource.uri)) {
                    int horizontalPadding = 0;
                    int verticalPadding = 0;

                    ImageView imageView = new ImageView(this);

                    // Images whose URL contains the logos path go to the logo section with 24 dp
                    // margins on all sides. Others go to the images section with 16 dp on the
                    // sides and top and no bottom margin. For example, at density 2 that is 48 px
                    // and 32 px.
                    if (resource.uri.contains(Globals.getAlertableLogosUrlPath())) {
                        logoLayout.setVisibility(View.VISIBLE);
                        logoLayout.addView(imageView);
                        horizontalPadding = (int) (24f * getResources().getDisplayMetrics().density);
                        verticalPadding = horizontalPadding;
                    } else {
                        imagesLayout.setVisibility(View.VISIBLE);
                        imagesLayout.addView(imageView);
                        horizontalPadding = (int) (16f * getResources().getDisplayMetrics().density);
                    }

                    imageView.setScaleType(ImageView.ScaleType.FIT_START);

                    imageView.setAdjustViewBounds(true);
                    // The layout params are read after addView, because the parent supplies them
                    // there. Before that call the new view has none to cast.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.setMargins(horizontalPadding, horizontalPadding, horizontalPadding, verticalPadding);
                    imageView.setLayoutParams(layoutParams);

                    Picasso.get()
                            .load(resource.uri)
                            .into(imageView);
                } else if (resource.uri != null && URLUtil.isValidUrl(resource.uri)) {
                    TextView textView = new TextView(this);
                    attachmentsLayout.setVisibility(View.VISIBLE);
                    attachmentsLayout.addView(textView);

                    // Both the link target and the description are HTML-encoded, and
                    // LinkMovementMethod makes the link tappable.
                    textView.setText(Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(resource.uri) + "\">" + TextUtils.htmlEncode(String.valueOf(resource.resourceDesc)) + "</a>"));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_open_in_new_24, 0);
                    textView.setCompoundDrawablePadding(4);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    // As with images, the params exist only after addView. Margins are 16 dp on
                    // the sides and 8 dp top and bottom.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int horizontalMargin = (int) (16f * getResources().getDisplayMetrics().density);
                    int verticalMargin = (int) (8f * getResources().getDisplayMetrics().density);
                    layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

                    textView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void setupPolygonsForCap(CapResponse cap, AlertsResponse.Alert alert) {
        // Before the map is ready nothing is drawn; onMapReady binds the CAP again.
        if (googleMap == null) {
            return;
        }

        // clear removes every shape and the radar overlay, so the radar is added again with its
        // saved visibility before anything is redrawn.
        googleMap.clear();

        radarTileOverlay = googleMap.addTileOverlay(getRadarTileOverlayOptions());
        radarTileOverlay.setVisible(PrefsManager.getInstance().getDetailsRadarVisible());

        latLngBoundsBuilder = new LatLngBounds.Builder();

        final CapResponse.CapInfo info = cap.alert.getInfo(alert);

        // All polygons are collected into one well-known-text multipolygon so groupPolygons can
        // merge overlapping ones before drawing.
        StringBuilder multiPolygonString = new StringBuilder("MULTIPOLYGON (");
        for (CapResponse.CapArea area : info.area) {
            // Areas are skipped only when a location prefix is set, the user is not roaming, the
            // area has geocodes and none of them starts with the prefix. Areas without geocodes
            // are always kept.
            if (Globals.locationPrefix() != null && !RoamingHelper.userIsRoaming() && area.getGeocodes() != null && !area.getGeocodes().isEmpty()) {
                boolean inRegion = false;
                for (AreaResponse.Geocode geocode : area.getGeocodes()) {
                    if (geocode.value.startsWith(Globals.locationPrefix())) {
                        inRegion = true;
                        break;
                    }
                }
                if (!inRegion) { continue; }
            }

            if (area.getPolygonArray() != null) {
                for (String polygonString : area.getPolygonArray()) {
                    multiPolygonString.append("((");
                    // CAP points are lat,lon pairs, but well-known text needs x y, which is lon
                    // lat, so they are swapped. For example, 45.1,-75.2 becomes -75.2 45.1. The
                    // two deletes remove the last comma and space.
                    String[] points = polygonString.split(" ");
                    for (String point : points) {
                        String[] vertices = point.split(",");
                        multiPolygonString.append(vertices[1]).append(" ").append(vertices[0]).append(", ");

                        LatLng latLng = new LatLng(Double.parseDouble(vertices[0]), Double.parseDouble(vertices[1]));
                        latLngBoundsBuilder.include(latLng);
                    }
                    multiPolygonString.deleteCharAt(multiPolygonString.length() - 1);
                    multiPolygonString.deleteCharAt(multiPolygonString.length() - 1);
                    multiPolygonString.append(")),\n");
                }
            } else if (area.circle != null) {
                addCircle(area.circle, alert, info);
            }
        }
        // These deletes remove the last newline and comma. When no polygon was appended they cut
        // into the prefix instead, the text no longer parses, and groupPolygons catches the
        // ParseException and draws nothing.
        multiPolygonString.deleteCharAt(multiPolygonString.length() - 1);
        multiPolygonString.deleteCharAt(multiPolygonString.length() - 1);
        multiPolygonString.append(")");

        // Earthquakes get one epicenter image at the centre of all collected bounds instead of
        // outlined polygons; with no point collected there is no centre and no image.
        if (alert.isEarthquake()) {
            try {
                addEpicenterOverlay(alert, cap.alert.getInfo(alert), latLngBoundsBuilder.build().getCenter());
            } catch (IllegalStateException e) {
            }
        } else {
            groupPolygons(multiPolygonString.toString());
        }

        try {
            // Bounds are fitted to the screen width and a 200 dp height with 20 dp padding. For
            // example, at density 3 that is 600 px high with 60 px padding. With no collected
            // point build throws IllegalStateException, and the camera stays where it is.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int mapHeight = (int) (200f * getResources().getDisplayMetrics().density);
            int mapPadding = (int) (20f * getResources().getDisplayMetrics().density);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), screenWidth, mapHeight, mapPadding);
            googleMap.animateCamera(cu);
        } catch (IllegalStateException e) {
        }
    }

    private TileOverlayOptions getRadarTileOverlayOptions() {
        if (radarTileOverlayOptions == null) {
            WMSTileProvider wmsTileProvider = TileProviderFactory.getWmsTileProvider();
            // The radar tiles are drawn at 0.3 transparency, so the map shows through them.
            radarTileOverlayOptions = new TileOverlayOptions().tileProvider(wmsTileProvider).transparency(0.3f);
        }

        return radarTileOverlayOptions;
    }

    private void addCircle(String circle, AlertsResponse.Alert alert, CapResponse.CapInfo info) {
        if (googleMap == null) {
            return;
        }

        // A circle is a lat,lon centre, a space and a radius that is multiplied by 1000 for
        // metres. For example, 45.0,-75.0 10 gives a 10000 m circle.
        String latLngArray[] = circle.split(" ");
        String vertices[] = latLngArray[0].split(",");
        LatLng center = new LatLng(Double.parseDouble(vertices[0]), Double.parseDouble(vertices[1]));

        double radius = Double.parseDouble(latLngArray[1]) * 1000;

        // A zero radius or an earthquake alert draws the epicenter image at the centre instead of
        // a circle.
        if (radius != 0 && !alert.isEarthquake()) {
            final CircleOptions circleOptions = new CircleOptions()
                    .center(center)
                    .radius(radius);

            addCircleBoundsToBuilder(center, radius);

            Circle mapCircle = googleMap.addCircle(circleOptions);
            int color = ImageMapper.getAlertImageBackgroundColor(AlertDetailsActivity.this, alert);

            mapCircle.setStrokeColor(color);
            mapCircle.setFillColor(ColorUtils.setColorAlpha(color, 0.3f));
        } else {
            addEpicenterOverlay(alert, info, center);
        }
    }

    private void addEpicenterOverlay(AlertsResponse.Alert alert, CapResponse.CapInfo info, LatLng position) {
        // The image is drawn twice this distance wide, in metres, and the camera bounds reach 1.2
        // times the distance, leaving a margin around the image.
        float radius = info.getDistance();

        addCircleBoundsToBuilder(position, radius * 1.2);

        int resourceId = ImageMapper.getEpicenterResource(this, alert.isCritical(), alert.isActive());
        GroundOverlayOptions epicenterOverlayOptions = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(resourceId))
                .position(position, radius * 2)
                .clickable(true);

        googleMap.addGroundOverlay(epicenterOverlayOptions);
    }

    private void addCircleBoundsToBuilder(LatLng center, double radius) {
        // Offsetting the centre by r times the square root of 2 at 45 and 225 degrees gives the
        // north-east and south-west corners of the square around the circle. For r of 1000 m each
        // corner is about 1414 m away, or 1000 m north and east.
        LatLng northEast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2), 45);
        LatLng southWest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2), 225);

        latLngBoundsBuilder.include(northEast);
        latLngBoundsBuilder.include(southWest);
    }

    /**
     * Draws one CAP polygon string directly, with the same lat,lon order and colours, and adds its
     * points to the bounds. For earthquakes it places the epicenter at the centre of every point
     * collected so far.
     */
    private void addPolygon(String polygon, AlertsResponse.Alert alert, CapResponse.CapInfo info) {
        if (googleMap == null) {
            return;
        }

        String vertices[] = polygon.split(" ");
        PolygonOptions polygons = new PolygonOptions();
        for (String latLngString : vertices) {
            String latLngArray[] = latLngString.split(",");
            LatLng latLng = new LatLng(Double.parseDouble(latLngArray[0]), Double.parseDouble(latLngArray[1]));
            polygons.add(latLng);
            latLngBoundsBuilder.include(latLng);
        }

        if (alert.isEarthquake()) {
            addEpicenterOverlay(alert, info, latLngBoundsBuilder.build().getCenter());
        } else {
            Polygon mapPolygon = googleMap.addPolygon(polygons);
            int color = ImageMapper.getAlertImageBackgroundColor(AlertDetailsActivity.this, alert);

            mapPolygon.setStrokeColor(color);
            mapPolygon.setFillColor(ColorUtils.setColorAlpha(color, 0.3f));
        }
    }

    /**
     * Shared by the description, its arrow and both labels. The limit of 1000 lines effectively
     * shows all text, and the arrow image, its description and the two labels swap with the state.
     */
    void onExpandClick(View view) {
        if (!descriptionExpanded) {
            descriptionView.setMaxLines(1000);
            expandView.setImageResource(R.drawable.ic_expand_less_black_24dp);
            expandView.setContentDescription(getString(R.string.less_information_content_description));
            descriptionExpandLabel.setVisibility(View.GONE);
            descriptionCollapseLabel.setVisibility(View.VISIBLE);
            descriptionExpanded = true;
        } else {
            descriptionView.setMaxLines(5);
            expandView.setImageResource(R.drawable.ic_expand_more_black_24dp);
            expandView.setContentDescription(getString(R.string.more_information_content_description));
            descriptionExpandLabel.setVisibility(View.VISIBLE);
            descriptionCollapseLabel.setVisibility(View.GONE);
            descriptionExpanded = false;
        }
    }

    /**
     * Besides the line limit, expanding rejoins the names one per line and collapsing rejoins them
     * with commas, so the collapsed line stays compact.
     */
    void onAffectedAreasExpandClick(View view) {
        if (!affectedAreasExpanded) {
            affectedAreasView.setMaxLines(1000);
            affectedAreasExpandView.setImageResource(R.drawable.ic_expand_less_black_24dp);
            affectedAreasExpandView.setContentDescription(getString(R.string.less_information_content_description));
            affectedAreasExpanded = true;
            affectedAreasExpandLabel.setVisibility(View.GONE);
            affectedAreasCollapseLabel.setVisibility(View.VISIBLE);

            if (affectedAreasList != null) {
                affectedAreasView.setText(TextUtils.join("\n", affectedAreasList));
            }
        } else {
            affectedAreasView.setMaxLines(1);
            affectedAreasExpandView.setImageResource(R.drawable.ic_expand_more_black_24dp);
            affectedAreasExpandView.setContentDescription(getString(R.string.more_information_content_description));
            affectedAreasExpanded = false;
            affectedAreasExpandLabel.setVisibility(View.VISIBLE);
            affectedAreasCollapseLabel.setVisibility(View.GONE);

            if (affectedAreasList != null) {
                affectedAreasView.setText(TextUtils.join(", ", affectedAreasList));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // The toolbar and the my-location button are disabled. The blue location dot still appears
        // when the follow-me preference is on and permission allows it.
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        try {
            this.googleMap.setMyLocationEnabled(PrefsManager.getInstance().getFollowMe());
        } catch (SecurityException e) {
        /*
         * Ignore since we'll only show find my location if we have permission
         */
        }

        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The camera starts at a fixed position at zoom 3 until setupPolygonsForCap animates it to
        // the alert bounds.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(55, -96.28))
                .zoom(3)
                .build();
        this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        if (alert != null) {
            // Uses the manager's cached CAP, so an alert whose CAP arrived before the map was
            // ready is drawn now. Because onConnectionChangedEvent calls this method again,
            // settings and camera are reset on each reconnect.
            CapResponse cap = AlertableApp.getAlertsManager().getCap(alert);
            if (cap != null) {
                bindCap(cap);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Only the first interaction of a visit adds to the review counter. Later ones just
        // increase the count that the leave handlers check.
        if (interactionCount == 0) {
            StoreReviewPromptManager.getInstance(AlertDetailsActivity.this).incrementSignificantInteractionsBy(1);
        }

        interactionCount++;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving for another app after exactly one interaction undoes the point added by
        // onUserInteraction.
        if (interactionCount == 1) {
            StoreReviewPromptManager.getInstance(AlertDetailsActivity.this).incrementSignificantInteractionsBy(-1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Going back after one or two interactions undoes the point. Larger counts keep it.
        if (interactionCount == 1 || interactionCount == 2) {
            StoreReviewPromptManager.getInstance(AlertDetailsActivity.this).incrementSignificantInteractionsBy(-1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alert_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_share: {
                // Sharing needs a bound CAP. Without one the item is reported as not handled.
                if (alert == null || cap == null || cap.alert == null) {
                    return false;
                }

                // Sharing adds 10 to the review counter, far more than the single point for
                // viewing.
                StoreReviewPromptManager.getInstance(AlertDetailsActivity.this).incrementSignificantInteractionsBy(10);
                shareScreenshot();

                mFirebaseAnalytics.logEvent("Share_alert", null);
                return true;
            }
            case android.R.id.home: {
                // The up button finishes the activity and applies the same one-interaction undo as
                // leaving.
                finish();
                if (interactionCount == 1) {
                    StoreReviewPromptManager.getInstance(AlertDetailsActivity.this).incrementSignificantInteractionsBy(-1);
                }
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Create Screenshot View
     */
    public Bitmap screenShot(View view) {
        // The bitmap has the view's current size at 4 bytes per pixel, so 1080 by 3000 px takes
        // about 13 MB. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     *  Share
     */
    public void shareScreenshot() {
        // The map snapshot arrives asynchronously. Only then is the details view drawn, the two
        // are combined and passed to ShareHelper along with the alert info and location name.
        googleMap.snapshot((bitmap) -> ShareHelper.share(AlertDetailsActivity.this, alert, cap.alert.getInfo(alert),
                AlertableApp.getAlertsManager().getAlertLocationName(alert), overlayMapBitmap(screenShot(alertDetailsViewGroup), bitmap)));
    }

    /**
     * Overlay Bitmap
     */
    public Bitmap overlayMapBitmap(Bitmap screenshot, Bitmap mapBitmap) {
        // Both positions are screen coordinates, so scrolling cancels out. For example, a map at y
        // 900 under a group at y 200 is drawn 700 px down. The result is then halved, so 1080 by
        // 3000 becomes 540 by 1500. Any failure, including running out of memory, returns null.
        try {
            int[] mapLocation = new int[2];
            mapHolder.getLocationOnScreen(mapLocation);
            int mapY = mapLocation[1];

            int[] locationOnScreen = new int[2];
            alertDetailsViewGroup.getLocationOnScreen(locationOnScreen);
            int alertDetailsY = locationOnScreen[1];

            Bitmap result = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), screenshot.getConfig());
            Canvas canvas  = new Canvas(result);
            canvas.drawBitmap(screenshot, new Matrix(), null);
            canvas.drawBitmap(mapBitmap, 0, mapY - alertDetailsY, null);

            return Bitmap.createScaledBitmap(result, screenshot.getWidth() / 2, screenshot.getHeight() / 2, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @OnCheckedChanged(R.id.radar_toggle)
    protected void onRadarToggled(boolean enabled) {
        // The choice is saved before it is applied, so later redraws and new screens use it even
        // when no overlay exists yet.
        PrefsManager.getInstance().saveDetailsRadarVisible(enabled);
        if (radarTileOverlay != null) {
            radarTileOverlay.setVisible(enabled);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionChangedEvent(ConnectionChangedEvent event) {
        // On reconnect, alerts are fetched again and, once the map exists, onMapReady reruns to
        // bind any cached CAP.
        if (isNetworkAvailable()) {
            hideSnackBar();
            // Unlike onStart, this fetches unconditionally on every reconnect, even when a request
            // was made before.
            AlertableApp.getAlertsManager().fetchAlerts();
            if (googleMap != null) {
                onMapReady(googleMap);
            }
        } else {
            showSnackBar(getString(R.string.no_connection_message_details));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsLoadedEvent(AlertsLoadedEvent event) {
        // A successful load rebinds the header and any stored CAP. A failed load returns to the
        // main screen, clearing the activities above it.
        if (event.isSuccessful()) {
            bindViews();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void groupPolygons(String polygonsString) {
        GeometryFactory factory = new GeometryFactory();

        WKTReader reader = new WKTReader(factory);
        MultiPolygon polygons = null;
        try {
            polygons = (MultiPolygon) reader.read(polygonsString);

            // union merges overlapping and touching polygons, so shared borders inside the alert
            // area are not outlined. The result is either one polygon or a multipolygon, and each
            // part is drawn.
            Geometry geometry = polygons.union();

            if (geometry instanceof org.locationtech.jts.geom.Polygon) {
                addJtsPolygon((org.locationtech.jts.geom.Polygon) geometry);
            } else {
                polygons = (MultiPolygon) geometry;

                for (int i = 0; i < polygons.getNumGeometries(); i++) {
                    org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) polygons.getGeometryN(i);
                    addJtsPolygon(polygon);
                }
            }
        } catch (ParseException e) {
            // Text that is not a valid multipolygon, such as the string from an area list with no
            // polygons, is printed and nothing is drawn.
            e.printStackTrace();
        } catch (TopologyException e) {
            // Union failed, so draw the polygons without merging them
            for (int i = 0; i < polygons.getNumGeometries(); i++) {
                org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) polygons.getGeometryN(i);
                addJtsPolygon(polygon);
            }
        }
    }

    private void addJtsPolygon(org.locationtech.jts.geom.Polygon polygon) {
        List<LatLng> exteriorPoints = new ArrayList<>();

        PolygonOptions polygons = new PolygonOptions();
        for (Coordinate coordinate : polygon.getExteriorRing().getCoordinates()) {
            // JTS stores x as longitude and y as latitude, so they are swapped back into LatLng
            // order.
            LatLng latLng = new LatLng(coordinate.y, coordinate.x);

            exteriorPoints.add(latLng);
        }

        polygons.addAll(exteriorPoints);

        if (polygon.getNumInteriorRing() > 0) {

            List<LatLng> interiorPoints;

            // Each interior ring from the union becomes a hole, so gaps enclosed by the merged
            // area stay unfilled.
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                interiorPoints = new ArrayList<>();

                LinearRing ring = polygon.getInteriorRingN(i);

                for (Coordinate coordinate : ring.getCoordinates()) {
                    LatLng latLng = new LatLng(coordinate.y, coordinate.x);

                    interiorPoints.add(latLng);
                }

                polygons.addHole(interiorPoints);
            }
        }

        Polygon mapPolygon = googleMap.addPolygon(polygons);
        // Stroke and 30 percent fill use the alert's icon background colour, matching the header
        // and the circles.
        int color = ImageMapper.getAlertImageBackgroundColor(AlertDetailsActivity.this, alert);

        mapPolygon.setStrokeColor(color);
        mapPolygon.setFillColor(ColorUtils.setColorAlpha(color, 0.3f));
        mapPolygon.setZIndex(POLYGON_ZINDEX);
    }
}
