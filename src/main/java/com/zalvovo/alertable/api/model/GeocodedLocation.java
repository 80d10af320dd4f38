/*
 * A named place, with its geocodes, polygons and centre.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;
import java.util.Set;

public interface GeocodedLocation {
	Set<String> getGeocodes();

	String getName();

	List<String> getPolygons();

	String getCenter();
}
