// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.menu;

import com.google.gwt.user.client.ui.MenuBar;

/** A drop-down menu: a vertical GWT MenuBar; addItem(MenuItem) is MenuBar's. */
public class Menu extends MenuBar {

	public Menu() {
		super(true);
	}
}
