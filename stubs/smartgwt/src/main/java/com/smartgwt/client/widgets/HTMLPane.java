// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets;

/** HTML that fills its space and scrolls. */
public class HTMLPane extends HTMLFlow {

	public HTMLPane() {
		super("");
		setWidth100();
		setHeight100();
		getElement().getStyle().setProperty("overflow", "auto");
	}
}
