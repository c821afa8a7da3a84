// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets;

import com.google.gwt.user.client.ui.HTML;

public class HTMLFlow extends Canvas {

	private final HTML html = new HTML();

	public HTMLFlow(String contents) {
		add(html);
		setContents(contents);
	}

	public void setContents(String contents) {
		html.setHTML(contents);
	}
}
