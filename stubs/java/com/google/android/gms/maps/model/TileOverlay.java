// Stand-in for Google Maps' TileOverlay: a tile layer on a GoogleMap. remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> map;
    private final TileOverlayOptions options;
    private boolean visible = true;

    /** Made by GoogleMap.addTileOverlay; map is the map's list of tile overlays. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getTransparency() {
        return options.getTransparency();
    }

    /** The options the overlay was made from (tile provider). */
    public TileOverlayOptions getOptions() {
        return options;
    }
}
