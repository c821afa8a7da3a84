// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.menu;

import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.smartgwt.client.widgets.menu.events.ClickHandler;
import com.smartgwt.client.widgets.menu.events.MenuItemClickEvent;

import java.util.ArrayList;
import java.util.List;

/** A GWT menu item that calls its click handlers. There are no skin icons. */
public class MenuItem extends com.google.gwt.user.client.ui.MenuItem {

	private final List<ClickHandler> clickHandlers = new ArrayList<ClickHandler>();

	public MenuItem(String title, String icon, String keyTitle) {
		super(title, (ScheduledCommand) null);
		setScheduledCommand(() -> {
			for (ClickHandler h : clickHandlers) {
				h.onClick(new MenuItemClickEvent());
			}
		});
	}

	public void addClickHandler(ClickHandler handler) {
		clickHandlers.add(handler);
	}
}
