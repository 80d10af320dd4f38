/*
 * One geocoding match, with its confidence, name, geocodes and polygon strings.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;

public class GeocodeResponseItem {
	public float confidence;
	public List<String> geocodes;
	public String name;
	public List<String> polygons;
}
