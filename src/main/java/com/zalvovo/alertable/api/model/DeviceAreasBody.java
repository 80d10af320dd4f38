/*
 * Request body that lists the device's areas, each with a name, a centre, geocodes and polygons.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;

public class DeviceAreasBody {
	public List<Item> areas;

	public static class Item {
		public String center;
		public List<String> geocodes;
		public String name;
		public List<String> polygon;
	}
}
