package com.zalvovo.alertable.api.model;

/**
 * Empty latitude and longitude clear the device's follow-me location on the server.
 */
public class LocationRequest {
	public String regid;
	public String latitude;
	public String longitude;
	public boolean regional;

	public LocationRequest(String regid, String latitude, String longitude, boolean regional) {
		this.regid = regid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.regional = regional;
	}
}
