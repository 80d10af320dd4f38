/*
 * Holds a parsed list of alert criteria, each with name, code, criteria text and source.
 */
package com.zalvovo.alertable.api.model;

import java.util.List;

public class AlertCriteriaResponse {

	public List<AlertCriteria> criteria;

	public static class AlertCriteria {
		public String name;
		public String code;
		public String criteria;
		public String source;
	}
}
