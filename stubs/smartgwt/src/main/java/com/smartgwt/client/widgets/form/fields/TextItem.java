// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

/** A GWT TextBox. */
public class TextItem extends FormItem {

	public TextItem(String name) {
		super(name);
	}
}
