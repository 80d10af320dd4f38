// Stand-in for Google Maps' GroundOverlay: an image laid on a GoogleMap. remove() takes it off the
// map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> map;
    private final GroundOverlayOptions options;

    /** Made by GoogleMap.addGroundOverlay; map is the map's list of ground overlays. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return options.getLocation();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public boolean isClickable() {
        return options.isClickable();
    }

    /** The options the overlay was made from (image). */
    public GroundOverlayOptions getOptions() {
        return options;
    }
}
