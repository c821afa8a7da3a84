// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.menu.events;

public interface ClickHandler {
	void onClick(MenuItemClickEvent event);
}
