// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets;

/** A dialog button: the dialog that shows it draws it (see Dialog.setButtons). */
public class Button extends Canvas {

	private final String title;

	public Button(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}
}
