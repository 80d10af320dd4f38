/*
 * Deserialized shape of a batch of location-data updates: a numbered update with lists of added,
 * changed and deleted places, each given by code, scale, name and nom.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;

public class LocationDataUpdatesResponse {

	public static class LocationDataUpdates {
		public int updateNumber;
		public List<LocationDataUpdate> additions;
		public List<LocationDataUpdate> changes;
		public List<LocationDataUpdate> deletions;
	}

	public static class LocationDataUpdate {
		public String code;
		public String scale;
		public String name;
		public String nom;
	}
}
