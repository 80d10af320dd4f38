/*
 * Models a CAP alert document whose info blocks carry language, text, parameters, event codes and
 * areas. CapAlert.getInfo picks the one info block to show for a listed alert. It drops blocks of
 * ended alerts that still expire more than an hour away, keeps blocks whose area geocodes match
 * the user's saved or followed-location geocodes, then prefers the user's language, then English.
 * CapInfo helpers scan parameter and event code lists by case-insensitive substring for the
 * wireless flag, broadcast text, coverage and earthquake status, and derive a distance from the
 * headline magnitude.
 */
package com.zalvovo.alertable.api.model;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.managers.PrefsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.TemporalAccessor;

public class CapResponse {

	public String cap;
	public CapAlert alert;

	public static class CapAlert {
		private List<CapInfo> info;

		/**
		 * A single info block is returned without any area or expiry checks.
		 */
		public CapInfo getInfo(AlertsResponse.Alert passedAlert) {
			if (info != null && info.size() == 1)
				return info.get(0);

			List<CapInfo> matchingInfo = new ArrayList<>();
			List<Integer> userGeocodes = PrefsManager.getInstance().getGeocodes();
			if (PrefsManager.getInstance().getFollowMe()) {
				userGeocodes.addAll(PrefsManager.getInstance().getLocationGeocodes());
			}
			if (info != null) {
				next_info:
				for (CapInfo item : info) {
					// For an ended alert, a block expiring more than an hour from now is skipped;
					// expires must be an ISO zoned date-time or parsing throws.
					if ((passedAlert.state != null) && passedAlert.state.equalsIgnoreCase("ended") && (item.expires != null && !item.expires.isEmpty())) {
						TemporalAccessor expires = DateTimeFormatter.ISO_ZONED_DATE_TIME.parse(item.expires);
						Instant checkTime = Instant.now().plus(1, ChronoUnit.HOURS);
						if (Instant.from(expires).isAfter(checkTime)) {
							continue;
						}
					}
					if (item.area != null) {
						for (CapArea entry : item.area) {
							for (int code : userGeocodes) {
								for (AreaResponse.Geocode geocode : entry.getGeocodes()) {
									String codeString = String.valueOf(code);
									// The prefix test runs in a direction set by the user code's
									// length. A user code over four digits, such as 352005,
									// matches an area geocode like 3520 that it starts with. A
									// short user code such as 35 matches any area geocode starting
									// with 35.
									if (codeString.length() > 4) {
										if (codeString.startsWith(geocode.value)) {
											matchingInfo.add(item);
											// Jumping to the next info block keeps each block in
											// the list at most once.
											continue next_info;
										}
									} else {
										if (geocode.value.startsWith(codeString)) {
											matchingInfo.add(item);
											continue next_info;
										}
									}
								}
							}
						}
					}
				}
			}
			if (matchingInfo.size() == 1)
				return matchingInfo.get(0);

			CapInfo english = null;
			// The first block whose language contains the preferred language returns at once,
			// while english keeps the last block containing "en".
			for (CapInfo item : matchingInfo) {
				if (item.language.toLowerCase().contains(Globals.getPreferredLanguage()))
					return item;
				if (item.language.toLowerCase().contains("en"))
					english = item;
			}
			if (english != null)
				return english;

			// With no matches the first info block is used, and the result is null only when info
			// is null or empty.
			if (matchingInfo.size() > 0)
				return matchingInfo.get(0);

			if (info != null && info.size() > 0)
				return info.get(0);

			return null;
		}
	}

	public static class CapInfo {
		public String language;

		public String description;

		public String expires;

		public String headline;

		public String instruction;

		public String web;

		public List<CapParameter> parameter;

		public List<CapResource> resource;

		public List<CapArea> area;

		public List<EventCode> eventCode;

		/**
		 * Only the first parameter whose name contains "wirelessimmediate" is consulted; if its
		 * value is not "yes" the loop stops with false even when a later one says yes.
		 */
		public boolean isWireless() {
			boolean ret = false;
			if (parameter != null) {
				for (CapParameter item : parameter) {
					if (item.valueName != null && item.valueName.toLowerCase().contains("wirelessimmediate")) {
						if (item.value != null && item.value.equalsIgnoreCase("yes")) {
							ret = true;
						}
						break;
					}
				}
			}
			return ret;
		}

		public boolean isEarthquake() {
			boolean ret = false;
			if (eventCode != null) {
				for (EventCode code : eventCode) {
					if (code.value != null && code.value.toLowerCase().contains("earthquake")) {
						ret = true;
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * Starts at 25000 and reads the number after "m=" in the headline up to the next space; an
		 * empty or unparseable number counts as 2. For "M=4.6 near town", 4.6 is under 5, so the
		 * result is 100000. A value from 3 up to 4 gives 50000, 5 and above gives 150000, and
		 * anything under 3, or a headline without "m=", keeps 25000.
		 */
		public float getDistance() {
			float distance = 25000f;
			if (headline != null) {
				String headlineCheck = headline.toLowerCase();
				int start = headlineCheck.indexOf("m=");
				if (start > -1) {
					start += 2;
					int end = headlineCheck.indexOf(" ", start);
					// A magnitude at the very end of the headline ("... M=4.6") is read to the end.
					if (end < 0) end = headlineCheck.length();
					String magnitude = headlineCheck.substring(start, end);
					if (magnitude.isEmpty())
						magnitude = "2";
					float magnitudeNumber;
					try {
						magnitudeNumber = Float.parseFloat(magnitude);
					} catch (Exception e) {
						magnitudeNumber = 2f;
					}
					if (magnitudeNumber < 3) {
						// do nothing
					} else if (magnitudeNumber < 4) {
						distance = 50000f;
					} else if (magnitudeNumber < 5) {
						distance = 100000f;
					} else {
						distance = 150000f;
					}
				}
			}
			return distance;
		}

		/**
		 * Returns the value of the first parameter whose name contains broadcasttext, which may
		 * itself be null; the result is also null when no parameter matches.
		 */
		public String getBroadcastText() {
			String ret = null;
			if (parameter != null) {
				for (CapParameter item : parameter) {
					if (item.valueName != null && item.valueName.toLowerCase().contains("broadcasttext")) {
						ret = item.value;
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * Uses the same first-match rule as getBroadcastText, keyed on "alert_coverage".
		 */
		public String getAlertCoverage() {
			String ret = null;
			if (parameter != null) {
				for (CapParameter item : parameter) {
					if (item.valueName != null && item.valueName.toLowerCase().contains("alert_coverage")) {
						ret = item.value;
						break;
					}
				}
			}
			return ret;
		}
	}

	public static class CapParameter {
		public String valueName;
		public String value;
	}

	public static class CapResource {
		public String resourceDesc;
		public String mimeType;
		public String uri;
		public String size;
	}

	public static class CapArea {
		public String areaDesc;
		private String polygon;
		private String polygonArray;
		public String circle;

		private List<AreaResponse.Geocode> geocode;

		public List<AreaResponse.Geocode> getGeocodes() {
			return geocode;
		}

		/**
		 * Built from the polygon string split on "#", not from the polygonArray field. The list is
		 * fixed-size and is null when polygon is null.
		 */
		public List<String> getPolygonArray() {
			List<String> ret = null;
			if (polygon != null) {
				ret = Arrays.asList(polygon.split("#"));
			}
			return ret;
		}

	}

	public static class EventCode {
		public String valueName;
		public String value;
	}
}
