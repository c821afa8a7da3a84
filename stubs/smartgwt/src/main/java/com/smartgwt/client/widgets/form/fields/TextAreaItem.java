// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;

/** A GWT TextArea. */
public class TextAreaItem extends FormItem {

	public TextAreaItem() {
		super(null);
	}

	public TextAreaItem(String name, String title) {
		super(name, title);
	}

	@Override
	Widget createInput() {
		return textInput(new TextArea());
	}
}
