// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.events;

import com.smartgwt.client.widgets.Button;

public class ButtonClickEvent {

	private final Button button;

	public ButtonClickEvent(Button button) {
		this.button = button;
	}

	public Button getButton() {
		return button;
	}
}
