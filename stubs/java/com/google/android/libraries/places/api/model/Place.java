// Stand-in for the Places SDK's Place: the details of one place. Fields not asked for are null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class Place {

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final LatLngBounds viewport;
    private final List<Type> types;

    public Place(String id, String name, String address, LatLng latLng, LatLngBounds viewport, List<Type> types) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.viewport = viewport;
        this.types = types;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getViewport() {
        return viewport;
    }

    public List<Type> getTypes() {
        return types;
    }

    public enum Field {
        /**
         * ADDRESS_COMPONENTS can be asked for, but this stub's Place has no address components to
         * give, whereas the Places SDK fills them in when they are requested.
         */
        ID, NAME, ADDRESS, ADDRESS_COMPONENTS, LAT_LNG, VIEWPORT, TYPES
    }

    public enum Type {
        ADMINISTRATIVE_AREA_LEVEL_1,
        ADMINISTRATIVE_AREA_LEVEL_2,
        ADMINISTRATIVE_AREA_LEVEL_3,
        COLLOQUIAL_AREA,
        COUNTRY,
        ESTABLISHMENT,
        GEOCODE,
        LOCALITY,
        NATURAL_FEATURE,
        NEIGHBORHOOD,
        PARK,
        POINT_OF_INTEREST,
        POLITICAL,
        POSTAL_CODE,
        ROUTE,
        STREET_ADDRESS,
        SUBLOCALITY,
        SUBLOCALITY_LEVEL_1,
        OTHER
    }
}
