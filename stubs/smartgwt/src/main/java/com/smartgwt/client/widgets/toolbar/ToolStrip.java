// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.toolbar;

import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.form.fields.FormItem;
import com.smartgwt.client.widgets.layout.HLayout;

/** A row of buttons, menus and form items, 30 pixels high. */
public class ToolStrip extends HLayout {

	public ToolStrip() {
		addStyleName("sg-strip");
		setHeight(30);
	}

	public void addButton(ToolStripButton button) {
		addMember(button);
	}

	public void addMenuButton(ToolStripMenuButton button) {
		addMember(button);
	}

	/** The item's title and field, side by side. */
	public void addFormItem(FormItem item) {
		add(item);
	}

	public void addSpacer(int width) {
		Canvas spacer = new Canvas();
		spacer.setWidth(width);
		addMember(spacer);
	}

	/** Takes up the free space, pushing what follows to the right. */
	public void addFill() {
		Canvas fill = new Canvas();
		fill.setWidth100();
		addMember(fill);
	}

	public void addSeparator() {
		Canvas separator = new Canvas();
		separator.addStyleName("sg-sep");
		addMember(separator);
	}
}
