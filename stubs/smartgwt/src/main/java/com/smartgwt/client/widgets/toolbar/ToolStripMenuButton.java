// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.toolbar;

import com.google.gwt.user.client.ui.MenuBar;
import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.menu.Menu;

/** A one-item GWT MenuBar that drops the menu down. */
public class ToolStripMenuButton extends Canvas {

	public ToolStripMenuButton(String title, Menu menu) {
		MenuBar bar = new MenuBar();
		bar.addItem(title + " \u25BE", menu);
		add(bar);
	}
}
