// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.util;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

public class StringUtil {

	/** Escapes the text for HTML and keeps its line breaks and runs of spaces. */
	public static String asHTML(String text) {
		if (text == null) {
			return "";
		}
		return SafeHtmlUtils.htmlEscape(text).replace("\r\n", "\n").replace("\n", "<br>")
				.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replace("  ", "&nbsp; ");
	}
}
