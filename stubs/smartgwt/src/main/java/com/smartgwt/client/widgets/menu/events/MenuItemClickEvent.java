// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.menu.events;

public class MenuItemClickEvent {
}
