package com.zalvovo.alertable.utils.maps;

import com.zalvovo.alertable.Globals;

public class TileProviderFactory {
    private static final String RADAR_LAYER = "RADAR_1KM_RRAI";

    /**
     * Weather radar from the WMS address that Globals gives.
     */
    public static WMSTileProvider getWmsTileProvider() {
        return new WMSTileProvider(256, 256, Globals.getWmsUrl(), RADAR_LAYER);
    }
}
