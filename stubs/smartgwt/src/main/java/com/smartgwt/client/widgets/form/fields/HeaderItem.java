// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

/** Bold text: the value, or else the default value. */
public class HeaderItem extends FormItem {

	public HeaderItem() {
		super(null);
	}

	@Override
	Widget createInput() {
		HTML html = new HTML();
		html.setStyleName("sg-header");
		return html;
	}

	@Override
	void show() {
		((HTML) input).setText(text());
	}
}
