/*
 * Binds the alert-details screen's views into fields of the activity, and connects the radar
 * switch to its handler; unbind undoes both. The constructor looks up each id under one root view,
 * checks the view's type and writes it into a package-visible field of the activity. If a view is
 * missing or of the wrong type, the lookup fails with an exception whose message includes the
 * description string passed for that field. The radar switch is also kept in radarToggleView so
 * that unbind can detach its listener. The target field doubles as the "still bound" flag, so
 * unbind works only once per binding.
 */
package com.zalvovo.alertable.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.views.EllipsizingTextView;
import com.google.android.exoplayer2.ui.PlayerView;

public class AlertDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled in; unbind sets it to null, which is how a second unbind call
   * is detected.
   */
  private AlertDetailsActivity target;

  /**
   * Separate reference to the radar switch, because unbind clears target.radarToggle before it
   * removes the listener and still needs the view at that point.
   */
  private View radarToggleView;

  /**
   * Uses the window's decor view as the lookup root, so ids are searched across the whole window;
   * the activity's content view must already be set or every required lookup fails.
   */
  public AlertDetailsActivity_ViewBinding(AlertDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every id below is searched under source. The activity's fields are overwritten in place, so
   * binding twice without unbind replaces the earlier references.
   */
  public AlertDetailsActivity_ViewBinding(final AlertDetailsActivity target, View source) {
    this.target = target;

    // Untyped holder for the one view that needs both a field and a listener.
    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.areasView = Utils.findRequiredViewAsType(source, R.id.areas, "field 'areasView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateView'", TextView.class);
    target.issuerView = Utils.findRequiredViewAsType(source, R.id.issuer, "field 'issuerView'", TextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
    target.iconGroup = Utils.findRequiredViewAsType(source, R.id.icon_group, "field 'iconGroup'", ViewGroup.class);
    target.levelView = Utils.findRequiredViewAsType(source, R.id.level, "field 'levelView'", TextView.class);
    target.appliesToLocationsView = Utils.findRequiredViewAsType(source, R.id.applies_to_locations, "field 'appliesToLocationsView'", TextView.class);
    // Both the description and the affected-areas views are cast to EllipsizingTextView, so the
    // layout must use that class at these two ids or the cast fails.
    target.descriptionView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", EllipsizingTextView.class);
    target.affectedAreasView = Utils.findRequiredViewAsType(source, R.id.affected_areas, "field 'affectedAreasView'", EllipsizingTextView.class);
    target.safetyInstructionsView = Utils.findRequiredViewAsType(source, R.id.safety_instructions, "field 'safetyInstructionsView'", TextView.class);
    target.expandView = Utils.findRequiredViewAsType(source, R.id.expand, "field 'expandView'", ImageView.class);
    target.descriptionExpandLabel = Utils.findRequiredViewAsType(source, R.id.description_expand_label, "field 'descriptionExpandLabel'", TextView.class);
    target.descriptionCollapseLabel = Utils.findRequiredViewAsType(source, R.id.description_collapse_label, "field 'descriptionCollapseLabel'", TextView.class);
    target.affectedAreasExpandView = Utils.findRequiredViewAsType(source, R.id.affected_areas_expand, "field 'affectedAreasExpandView'", ImageView.class);
    target.affectedAreasExpandLabel = Utils.findRequiredViewAsType(source, R.id.affected_areas_expand_label, "field 'affectedAreasExpandLabel'", TextView.class);
    target.affectedAreasCollapseLabel = Utils.findRequiredViewAsType(source, R.id.affected_areas_collapse_label, "field 'affectedAreasCollapseLabel'", TextView.class);
    target.collapseSpace = Utils.findRequiredViewAsType(source, R.id.collapse_space, "field 'collapseSpace'", Space.class);
    target.affectedAreasCollapseSpace = Utils.findRequiredViewAsType(source, R.id.affected_areas_collapse_space, "field 'affectedAreasCollapseSpace'", Space.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    target.transparentImage = Utils.findRequiredViewAsType(source, R.id.transparent_image, "field 'transparentImage'", ImageView.class);
    target.languageOnlyView = Utils.findRequiredViewAsType(source, R.id.language_only, "field 'languageOnlyView'", TextView.class);
    target.descriptionHeaderView = Utils.findRequiredViewAsType(source, R.id.description_header, "field 'descriptionHeaderView'", TextView.class);
    target.affectedAreasHeaderView = Utils.findRequiredViewAsType(source, R.id.affected_areas_header, "field 'affectedAreasHeaderView'", TextView.class);
    target.safetyInstructionsHeaderView = Utils.findRequiredViewAsType(source, R.id.safety_instructions_header, "field 'safetyInstructionsHeaderView'", TextView.class);
    target.aboutWireless = Utils.findRequiredViewAsType(source, R.id.about_wireless, "field 'aboutWireless'", LinearLayout.class);
    target.aboutWirelessContent = Utils.findRequiredViewAsType(source, R.id.about_wireless_content, "field 'aboutWirelessContent'", TextView.class);
    target.aboutWirelessHeader = Utils.findRequiredViewAsType(source, R.id.about_wireless_header, "field 'aboutWirelessHeader'", TextView.class);
    target.wireless = Utils.findRequiredViewAsType(source, R.id.wireless, "field 'wireless'", TextView.class);
    target.alertCriteria = Utils.findRequiredViewAsType(source, R.id.alert_criteria, "field 'alertCriteria'", LinearLayout.class);
    target.alertCriteriaTitle = Utils.findRequiredViewAsType(source, R.id.alert_criteria_title, "field 'alertCriteriaTitle'", TextView.class);
    target.alertCriteriaSource = Utils.findRequiredViewAsType(source, R.id.alert_criteria_source, "field 'alertCriteriaSource'", TextView.class);
    target.alertCriteriaContent = Utils.findRequiredViewAsType(source, R.id.alert_criteria_content, "field 'alertCriteriaContent'", TextView.class);
    target.roamingView = Utils.findRequiredViewAsType(source, R.id.roaming, "field 'roamingView'", TextView.class);
    target.aboutRoamingView = Utils.findRequiredViewAsType(source, R.id.about_roaming, "field 'aboutRoamingView'", ViewGroup.class);
    target.aboutRoamingTitleView = Utils.findRequiredViewAsType(source, R.id.about_roaming_title, "field 'aboutRoamingTitleView'", TextView.class);
    target.aboutRoamingBodyView = Utils.findRequiredViewAsType(source, R.id.about_roaming_body, "field 'aboutRoamingBodyView'", TextView.class);
    target.resourcesLayout = Utils.findRequiredViewAsType(source, R.id.resources_layout, "field 'resourcesLayout'", LinearLayout.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", WebView.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.video_layout, "field 'videoLayout'", LinearLayout.class);
    target.imagesLayout = Utils.findRequiredViewAsType(source, R.id.images_layout, "field 'imagesLayout'", LinearLayout.class);
    target.attachmentsLayout = Utils.findRequiredViewAsType(source, R.id.attachments_layout, "field 'attachmentsLayout'", LinearLayout.class);
    target.logoLayout = Utils.findRequiredViewAsType(source, R.id.logo_layout, "field 'logoLayout'", LinearLayout.class);
    // The audio player is ExoPlayer's PlayerView; the layout must declare that class at this id.
    target.audioPlayerView = Utils.findRequiredViewAsType(source, R.id.audio_player_view, "field 'audioPlayerView'", PlayerView.class);
    // Looked up untyped first so the same reference can go to the field, to radarToggleView and to
    // the listener; the description names both the field and the method, so a failure points at
    // both users.
    view = Utils.findRequiredView(source, R.id.radar_toggle, "field 'radarToggle' and method 'onRadarToggled'");
    target.radarToggle = Utils.castView(view, R.id.radar_toggle, "field 'radarToggle'", CompoundButton.class);
    radarToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onRadarToggled(isChecked);
      }
    });
    target.affectedAreasGroup = Utils.findRequiredViewAsType(source, R.id.affected_areas_group, "field 'affectedAreasGroup'", ViewGroup.class);
    target.alertDetailsViewGroup = Utils.findRequiredViewAsType(source, R.id.alert_details_group, "field 'alertDetailsViewGroup'", LinearLayout.class);
    target.mapHolder = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mapHolder'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    // Copies target locally so the field can be cleared first; any later call then sees null and
    // throws instead of clearing twice.
    AlertDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference lets the views be collected after unbind; the activity must
    // not touch these fields afterwards, since they all read null.
    target.titleView = null;
    target.areasView = null;
    target.dateView = null;
    target.issuerView = null;
    target.iconView = null;
    target.iconGroup = null;
    target.levelView = null;
    target.appliesToLocationsView = null;
    target.descriptionView = null;
    target.affectedAreasView = null;
    target.safetyInstructionsView = null;
    target.expandView = null;
    target.descriptionExpandLabel = null;
    target.descriptionCollapseLabel = null;
    target.affectedAreasExpandView = null;
    target.affectedAreasExpandLabel = null;
    target.affectedAreasCollapseLabel = null;
    target.collapseSpace = null;
    target.affectedAreasCollapseSpace = null;
    target.scrollView = null;
    target.transparentImage = null;
    target.languageOnlyView = null;
    target.descriptionHeaderView = null;
    target.affectedAreasHeaderView = null;
    target.safetyInstructionsHeaderView = null;
    target.aboutWireless = null;
    target.aboutWirelessContent = null;
    target.aboutWirelessHeader = null;
    target.wireless = null;
    target.alertCriteria = null;
    target.alertCriteriaTitle = null;
    target.alertCriteriaSource = null;
    target.alertCriteriaContent = null;
    target.roamingView = null;
    target.aboutRoamingView = null;
    target.aboutRoamingTitleView = null;
    target.aboutRoamingBodyView = null;
    target.resourcesLayout = null;
    target.videoView = null;
    target.videoLayout = null;
    target.imagesLayout = null;
    target.attachmentsLayout = null;
    target.logoLayout = null;
    target.audioPlayerView = null;
    // The switch field is cleared along with the rest; its listener is removed afterwards through
    // radarToggleView, because this field is already null by then.
    target.radarToggle = null;
    target.affectedAreasGroup = null;
    target.alertDetailsViewGroup = null;
    target.mapHolder = null;

    ((CompoundButton) radarToggleView).setOnCheckedChangeListener(null);
    radarToggleView = null;
  }
}
