// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.events;

public interface ButtonClickHandler {
	void onButtonClick(ButtonClickEvent event);
}
