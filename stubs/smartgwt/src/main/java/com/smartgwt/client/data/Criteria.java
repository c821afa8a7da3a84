// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import java.util.Date;

/** Simple criteria: field values, sent as the request's data. */
public class Criteria extends Record {

	public void addCriteria(String field, String value) {
		setAttribute(field, value);
	}

	public void addCriteria(String field, Date value) {
		setAttribute(field, value);
	}
}
