// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.smartgwt.client.widgets.form.fields.events.ClickEvent;
import com.smartgwt.client.widgets.form.fields.events.ClickHandler;

import java.util.ArrayList;
import java.util.List;

/** A GWT button labelled with the title. */
public class ButtonItem extends FormItem {

	private final List<ClickHandler> clickHandlers = new ArrayList<ClickHandler>();

	public ButtonItem(String name, String title) {
		super(name, title);
	}

	@Override
	Widget createInput() {
		Button button = new Button();
		button.setText(getTitle());
		button.addClickHandler(e -> {
			for (ClickHandler h : clickHandlers) {
				h.onClick(new ClickEvent());
			}
		});
		return button;
	}

	@Override
	boolean showsTitle() {
		return false;
	}

	public void addClickHandler(ClickHandler handler) {
		clickHandlers.add(handler);
	}
}
