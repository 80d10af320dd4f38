/*
 * Maps an alerts listing, as parsed by Moshi under the @Json field names, into Alert and Area
 * objects. Bilingual fields come in English and French pairs. The getters choose between them
 * through getAlertLanguage, which checks which event text is usable before falling back to the
 * app's preferred language. Status helpers read the level, state, type and immediate-broadcast
 * fields as case-insensitive strings.
 */
package com.zalvovo.alertable.api.model;

import com.zalvovo.alertable.Globals;
import com.zalvovo.alertable.managers.AlertsManager;
import com.squareup.moshi.Json;

import java.util.List;

public class AlertsResponse {
	public List<Alert> entries;


	public static class Alert {

		private static final String ENGLISH = "en";
		private static final String FRENCH = "fr";

		@Json(name = "type_en")
		public String typeEn;
		@Json(name = "type_fr")
		private String typeFr;

		public String event;
		@Json(name = "event_en")
		private String eventEn;
		@Json(name = "event_fr")
		private String eventFr;

		@Json(name = "author_en")
		private String authorEn;
		@Json(name = "author_fr")
		private String authorFr;

		@Json(name = "cap_link")
		public String capLink;
		@Json(name = "html_link")
		public String htmlLink;

		@Json(name = "coverage_en")
		private String coverageEn;
		@Json(name = "coverage_fr")
		private String coverageFr;

		private String code;
		public String sent;
		public String updated;
		public String level;
		public String state;
		public String sender;

		public String point;

		public List<Area> area;

		@Json(name = "wireless_immediate")
		private String wireless;

		@Json(name = "broadcast_immediate")
		private String broadcastImmediate;

		private String identifier;
		private String id;

		public String incidents;

		/**
		 * Passes the raw code together with the English event text to AlertsManager, so the result
		 * may differ from the stored code field.
		 */
		public String getCode() {
			return AlertsManager.correctEventCode(code, eventEn);
		}

		public String getEvent() {
			if (getAlertLanguage().equalsIgnoreCase(FRENCH))
				return eventFr;
			return eventEn;
		}

		public String getType() {
			if (getAlertLanguage().equalsIgnoreCase(FRENCH))
				return typeFr;
			return typeEn;
		}

		public String getAuthor() {
			if (getAlertLanguage().equalsIgnoreCase(FRENCH))
				return authorFr;
			return authorEn;
		}

		/**
		 * An explicit state other than "active" wins. With no state, the English type decides:
		 * typeEn "Cancelled" gives false, while a null typeEn gives true.
		 */
		public boolean isActive() {
			if ((state != null) && !state.equalsIgnoreCase("active")) {
				return false;
			} else if ((typeEn == null) || (!typeEn.equalsIgnoreCase("ended") && !typeEn.equalsIgnoreCase("cancelled"))) {
				return true;
			}

			return false;
		}

		public boolean isCritical() {
			return (level != null) && level.equalsIgnoreCase("critical");
		}

		/**
		 * Unlike isCritical, this also counts an alert whose immediate-broadcast flag is "yes".
		 */
		public boolean isFilteredCritical() {
			return (level != null && level.equalsIgnoreCase("critical")) || (broadcastImmediate != null && broadcastImmediate.equalsIgnoreCase("yes"));
		}

		public boolean isWireless() {
			return (wireless != null) && wireless.equalsIgnoreCase("yes");
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getId() {
			return id;
		}

		public String getIncidentsId() {
			return incidents;
		}

		public String getHtmlLink() {
			return htmlLink;
		}

		/**
		 * A French event that is missing, empty or just the generic "Alerte" forces English.
		 * Failing that, an unusable English event forces French. Only when both are real texts
		 * does the preferred language decide, and any preference other than "fr" yields English.
		 */
		public String getAlertLanguage() {
			if ((eventFr == null) || eventFr.isEmpty() || eventFr.equalsIgnoreCase("Alerte"))
				return ENGLISH;

			if ((eventEn == null) || eventEn.isEmpty() || eventEn.equalsIgnoreCase("Alert"))
				return FRENCH;

			return Globals.getPreferredLanguage().equalsIgnoreCase(FRENCH) ? FRENCH : ENGLISH;
		}

		public boolean isEarthquake() {
			String code = getCode();
			return code != null && code.equalsIgnoreCase("earthquake");
		}

		/**
		 * Compares the raw code field, whereas isEarthquake goes through the corrected code from
		 * getCode.
		 */
		public boolean isAdminMessage() {
			return code != null && code.equalsIgnoreCase("admin");
		}

		/**
		 * Any language other than "fr", ignoring case, returns the English coverage.
		 */
		public String getAlertCoverage(String language) {
			if (language.equalsIgnoreCase(FRENCH))
				return coverageFr;

			return coverageEn;
		}
	}

	public static class Area {
		@Json(name = "name_en")
		public String nameEn;
		@Json(name = "name_fr")
		public String nameFr;

		private List<String> geocode;

		public List<String> getGeocodes() {
			return geocode;
		}

		/**
		 * Follows the app's preferred language rather than the alert's own language, so an alert
		 * without French area names can return null here.
		 */
		public String getName() {
			return Globals.getPreferredLanguage().equalsIgnoreCase("fr")?nameFr:nameEn;
		}

		public String getName(String language){
			return language.equalsIgnoreCase("fr")?nameFr:nameEn;
		}

	}

}
