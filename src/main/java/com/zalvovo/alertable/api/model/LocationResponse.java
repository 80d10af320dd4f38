/*
 * Response whose data object holds the geocodes found for a reported location.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;

public class LocationResponse {
	public Data data;

	public static class Data {
		public List<String> geocodes;
	}
}
