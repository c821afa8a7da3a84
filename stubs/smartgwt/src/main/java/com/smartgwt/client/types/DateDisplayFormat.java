// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.types;

/** Each value carries its com.google.gwt.i18n DateTimeFormat pattern. */
public enum DateDisplayFormat {
	TOUSSHORTDATETIME("MM/dd/yyyy HH:mm");

	public final String pattern;

	DateDisplayFormat(String pattern) {
		this.pattern = pattern;
	}
}
