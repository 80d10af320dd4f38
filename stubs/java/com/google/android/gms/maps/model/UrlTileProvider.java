// Stand-in for Google Maps' UrlTileProvider: a TileProvider whose tiles come from URLs. Nothing is
// fetched in the stand-in, so getTile gives null and the tile size is not used; subclasses still
// say each tile's URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public Tile getTile(int x, int y, int zoom) {
        return null;
    }
}
