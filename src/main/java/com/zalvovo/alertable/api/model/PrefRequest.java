/*
 * Plain request body of user preferences: registration id, geocodes, a filter map, language,
 * priority id and integer settings.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;
import java.util.Map;

public class PrefRequest {
	public String regid;
	public List<Integer> geocodes;
	public Map<String, Integer> filter;
	public String language;
	public String priority_id;

	public int notifications;

	public int background;

	public int advisories;

	public int badge;

	public int advisory_sound;
}
