package com.zalvovo.alertable.api.model;

import java.util.List;

public class AreaResponse {
	/**
	 * Each entry is one ring of space-separated "lat,lng" points.
	 */
	public List<String> polygon;

	public static class Geocode {
		public String value;
	}
}
