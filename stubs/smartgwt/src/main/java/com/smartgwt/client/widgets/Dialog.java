// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.smartgwt.client.widgets.events.ButtonClickEvent;
import com.smartgwt.client.widgets.events.ButtonClickHandler;
import com.smartgwt.client.widgets.events.CloseClickEvent;
import com.smartgwt.client.widgets.events.CloseClickHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A window in a GWT DialogBox (dragged by its title bar) with a close box, an optional message, the
 * items, and a row of buttons. The close box calls the close handlers and hides the dialog.
 */
public class Dialog extends Canvas {

	public static final Button OK = new Button("OK");
	public static final Button CANCEL = new Button("Cancel");

	private final DialogBox.CaptionImpl caption = new DialogBox.CaptionImpl();
	private final DialogBox box = new DialogBox(false, false, caption);
	private final HTML message = new HTML();
	private final Canvas body = new Canvas(true);
	private final FlowPanel buttonBar = new FlowPanel();
	private final List<ButtonClickHandler> buttonClickHandlers = new ArrayList<ButtonClickHandler>();
	private final List<CloseClickHandler> closeClickHandlers = new ArrayList<CloseClickHandler>();
	private boolean initialized;

	public Dialog() {
		super(true);
		message.setStyleName("sg-msg");
		message.setVisible(false);
		body.addStyleName("sg-body");
		body.getElement().getStyle().setProperty("flex", "1 1 auto");
		buttonBar.setStyleName("sg-buttons");
		buttonBar.setVisible(false);
		add(message);
		add(body);
		add(buttonBar);
		setTitle("");
		caption.addClickHandler(e -> {
			EventTarget target = e.getNativeEvent().getEventTarget();
			if (Element.is(target) && Element.as(target).hasClassName("sg-close")) {
				for (CloseClickHandler h : new ArrayList<CloseClickHandler>(closeClickHandlers)) {
					h.onCloseClick(new CloseClickEvent());
				}
				hide();
			}
		});
		box.setWidget(this);
	}

	@Override
	public void setTitle(String title) {
		caption.setHTML("<span class=\"sg-close\" title=\"Close\">\u2715</span>" + SafeHtmlUtils.htmlEscape(title));
	}

	/** There are no skin images. */
	public void setIcon(String icon) {
	}

	/** Shown above the items, line breaks kept. */
	public void setMessage(String text) {
		message.setText(text);
		message.setVisible(true);
	}

	/** Each button is drawn here; a click calls the button click handlers with that button. */
	public void setButtons(Button... buttons) {
		buttonBar.clear();
		for (final Button b : buttons) {
			com.google.gwt.user.client.ui.Button button = new com.google.gwt.user.client.ui.Button();
			button.setText(b.getTitle());
			button.addClickHandler(e -> {
				for (ButtonClickHandler h : new ArrayList<ButtonClickHandler>(buttonClickHandlers)) {
					h.onButtonClick(new ButtonClickEvent(b));
				}
			});
			buttonBar.add(button);
		}
		buttonBar.setVisible(buttons.length > 0);
	}

	public void addButtonClickHandler(ButtonClickHandler handler) {
		buttonClickHandlers.add(handler);
	}

	public void addCloseClickHandler(CloseClickHandler handler) {
		closeClickHandlers.add(handler);
	}

	public void addItem(Canvas item) {
		body.add(item);
		body.relayout();
	}

	/** The title bar always drags the dialog. */
	public void setCanDragReposition(boolean canDragReposition) {
	}

	/** Resizing by the browser's resize corner. */
	public void setCanDragResize(boolean canDragResize) {
		getElement().getStyle().setProperty("overflow", "hidden");
		getElement().getStyle().setProperty("resize", canDragResize ? "both" : "none");
	}

	/** Called once, before the dialog is first shown. */
	protected void onInit() {
	}

	/** Shows the dialog in the middle of the page. */
	@Override
	public void draw() {
		show();
	}

	public void show() {
		init();
		if (!box.isShowing()) {
			box.center();
		}
	}

	public void centerInPage() {
		init();
		box.center();
	}

	public void hide() {
		box.hide();
	}

	private void init() {
		if (!initialized) {
			initialized = true;
			onInit();
		}
	}
}
