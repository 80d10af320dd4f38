/*
 * Fills the view fields of a LocationsFragment from its inflated layout and empties them again, as
 * a ButterKnife Unbinder. The constructor must run on the inflated root view, and it throws at
 * once if any of the eleven ids is missing or has the wrong view type. unbind may run only once
 * per binding: it drops its reference to the fragment and sets every bound field back to null.
 * After that the fragment no longer holds the destroyed view hierarchy, and the layout's views
 * become unreachable.
 */
package com.zalvovo.alertable.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

/**
 * Binds the views of a LocationsFragment, found through any of its subclasses.
 */
public class LocationsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is null after unbind, and that null is how a second unbind call
   * is detected.
   */
  private LocationsFragment target;

  /**
   * Each lookup searches source for the id and casts the result to the given class. The quoted
   * text names the field in the exception thrown when a view is missing or has the wrong type.
   */
  public LocationsFragment_ViewBinding(LocationsFragment target, View source) {
    this.target = target;

    target.instructionsView = Utils.findRequiredViewAsType(source, R.id.instructions, "field 'instructionsView'", TextView.class);
    target.addLocationInstructions = Utils.findRequiredViewAsType(source, R.id.add_location_instruction, "field 'addLocationInstructions'", TextView.class);
    target.deleteLocationInstructions = Utils.findRequiredViewAsType(source, R.id.delete_location_instruction, "field 'deleteLocationInstructions'", TextView.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linear_layout, "field 'linearLayout'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.transparentImage = Utils.findRequiredViewAsType(source, R.id.transparent_image, "field 'transparentImage'", ImageView.class);
    target.addedRecyclerView = Utils.findRequiredViewAsType(source, R.id.added_list, "field 'addedRecyclerView'", RecyclerView.class);
    target.locationList = Utils.findRequiredViewAsType(source, R.id.location_list, "field 'locationList'", ListView.class);
    target.emptyLocations = Utils.findRequiredViewAsType(source, R.id.empty_locations, "field 'emptyLocations'", TextView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.location_search, "field 'searchView'", SearchView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
  }

  /**
   * Clears the bindings. A second call throws IllegalStateException instead of silently doing
   * nothing.
   */
  @Override
  public void unbind() {
    LocationsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeated call fails the null check above.
    this.target = null;

    target.instructionsView = null;
    target.addLocationInstructions = null;
    target.deleteLocationInstructions = null;
    target.linearLayout = null;
    target.scrollView = null;
    target.transparentImage = null;
    target.addedRecyclerView = null;
    target.locationList = null;
    target.emptyLocations = null;
    target.searchView = null;
    target.titleView = null;
  }
}
