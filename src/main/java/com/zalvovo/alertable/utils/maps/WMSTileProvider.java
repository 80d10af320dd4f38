/*
 * Turns a map tile request (x, y, zoom) into a WMS 1.3.0 GetMap URL. getTileUrl asks
 * getBoundingBox for the tile's extent in Web Mercator metres, then formats that extent into the
 * query with the base URL and layer given at construction. When the built string is not a valid
 * URL, null is returned.
 */
package com.zalvovo.alertable.utils.maps;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Web map tiles from a WMS GetMap request, the tile's bounds given in Web Mercator (EPSG:3857).
 */
public class WMSTileProvider extends UrlTileProvider {
    /**
     * Half the width of the square Web Mercator world in metres, so both axes run from
     * -ORIGIN_SHIFT to +ORIGIN_SHIFT.
     */
    private static final double ORIGIN_SHIFT = 20037508.34789244;

    private final String baseUrl;
    private final String layer;

    public WMSTileProvider(int width, int height, String baseUrl, String layer) {
        super(width, height);
        this.baseUrl = baseUrl;
        this.layer = layer;
    }

    /**
     * minX, minY, maxX, maxY of the tile, in metres.
     */
    private double[] getBoundingBox(int x, int y, int zoom) {
        // The world's side is split into 2^zoom tiles, and y counts down from the top edge.
        // Example: zoom 1, x 1, y 0 gives tileSize 20037508.34, minX 0 and maxY 20037508.34, so
        // the box is the north-east quarter.
        double tileSize = 2 * ORIGIN_SHIFT / Math.pow(2, zoom);
        double minX = -ORIGIN_SHIFT + x * tileSize;
        double maxY = ORIGIN_SHIFT - y * tileSize;
        return new double[]{minX, maxY - tileSize, minX + tileSize, maxY};
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        double[] box = getBoundingBox(x, y, zoom);
        // Locale.US keeps the BBOX decimals written with a dot whatever the device locale; %f
        // prints six decimals.
        String url = String.format(Locale.US, "%s?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&LAYERS=%s&STYLES=&CRS=EPSG:3857"
                + "&BBOX=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&FORMAT=image/png&TRANSPARENT=TRUE", baseUrl, layer, box[0], box[1], box[2], box[3]);
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
