// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.toolbar;

import com.google.gwt.user.client.ui.Button;
import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.events.ClickEvent;
import com.smartgwt.client.widgets.events.ClickHandler;

/** A GWT button. There are no skin icons. */
public class ToolStripButton extends Canvas {

	private final Button button = new Button();

	public ToolStripButton(String title) {
		button.setText(title);
		add(button);
	}

	public ToolStripButton(String title, String icon) {
		this(title);
	}

	public void addClickHandler(ClickHandler handler) {
		button.addClickHandler(e -> handler.onClick(new ClickEvent()));
	}

	@Override
	public void setDisabled(boolean disabled) {
		button.setEnabled(!disabled);
	}
}
