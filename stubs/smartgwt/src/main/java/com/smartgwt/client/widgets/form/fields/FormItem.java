// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.smartgwt.client.widgets.form.fields.events.ChangedEvent;
import com.smartgwt.client.widgets.form.fields.events.ChangedHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A titled field. Its widget is a "display: contents" box holding the title label and the input, so
 * both take part in the layout of the form (a CSS grid) or tool strip (a flex row) that holds it.
 * A text field shows its value, or its "displayFormat" attribute (a DateTimeFormat) applied to a date
 * value or wire-format date text; empty text reads as null.
 */
public class FormItem implements IsWidget {

	private static final DateTimeFormat WIRE = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss");

	private final String name;
	private String title;
	Object value;
	private String defaultValue;
	private boolean canEdit = true;
	private boolean disabled;
	private boolean startRow;
	private boolean endRow;
	private Integer colSpan;
	private String width;
	private String height;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<ChangedHandler> changedHandlers = new ArrayList<ChangedHandler>();
	private FlowPanel panel;
	private Label titleLabel;
	/** Takes a whole row of no height after the input, so that the next item starts a new row. */
	private Label rowEnd;
	Widget input;

	public FormItem(String name) {
		this(name, null);
	}

	public FormItem(String name, String title) {
		this.name = name;
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		refresh();
	}

	public Widget asWidget() {
		if (panel == null) {
			panel = new FlowPanel();
			panel.getElement().getStyle().setProperty("display", "contents");
			titleLabel = new Label();
			titleLabel.setStyleName("sg-label");
			input = createInput();
			rowEnd = new Label();
			rowEnd.getElement().getStyle().setProperty("gridColumn", "1 / -1");
			panel.add(titleLabel);
			panel.add(input);
			panel.add(rowEnd);
			refresh();
		}
		return panel;
	}

	Widget createInput() {
		return textInput(new TextBox());
	}

	/** Typing (once the field is left) sets the value and calls the changed handlers. */
	Widget textInput(final ValueBoxBase<String> box) {
		box.addValueChangeHandler(e -> {
			value = parse(box.getText().trim());
			show();
			fireChanged();
		});
		return box;
	}

	Object parse(String text) {
		return text.isEmpty() ? null : text;
	}

	String text() {
		Object v = value != null ? value : defaultValue;
		Object format = attributes.get("displayFormat");
		if (v != null && format instanceof DateTimeFormat) {
			Date date = v instanceof Date ? (Date) v : parseWire(v.toString());
			if (date != null) {
				return ((DateTimeFormat) format).format(date);
			}
		}
		return v == null ? "" : v.toString();
	}

	static Date parseWire(String text) {
		try {
			return WIRE.parseStrict(text.length() > 19 ? text.substring(0, 19) : text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Shows the value in the input. */
	void show() {
		if (input instanceof ValueBoxBase) {
			((ValueBoxBase<?>) input).setText(text());
		}
	}

	boolean showsTitle() {
		return true;
	}

	void fireChanged() {
		for (ChangedHandler h : changedHandlers) {
			h.onChanged(new ChangedEvent());
		}
	}

	private void refresh() {
		if (panel == null) {
			return;
		}
		titleLabel.setText(title == null ? "" : title + ":");
		titleLabel.setVisible(title != null && showsTitle());
		Widget first = titleLabel.isVisible() ? titleLabel : input;
		first.getElement().getStyle().setProperty("gridColumnStart", startRow ? "1" : "");
		input.getElement().getStyle().setProperty("gridColumnEnd", colSpan == null ? "" : "span " + colSpan);
		rowEnd.setVisible(endRow);
		if (input instanceof FocusWidget) {
			((FocusWidget) input).setEnabled(!disabled);
		}
		if (input instanceof ValueBoxBase) {
			((ValueBoxBase<?>) input).setReadOnly(!canEdit);
		}
		if (width != null) {
			input.setWidth(width);
		}
		if (height != null) {
			input.setHeight(height);
		}
		show();
	}

	public void setValue(Object value) {
		this.value = value;
		refresh();
	}

	/** The value; for a text field, what is typed in it now. */
	public Object getValue() {
		if (input instanceof ValueBoxBase && canEdit) {
			String typed = ((ValueBoxBase<?>) input).getText().trim();
			if (!typed.equals(text())) {
				value = parse(typed);
			}
		}
		return value;
	}

	public void clearValue() {
		setValue(null);
	}

	/** Shown while the value is null. */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		refresh();
	}

	/** Shows the current value (and default value) again. */
	public void redraw() {
		refresh();
	}

	public void setAttribute(String attribute, Object value) {
		attributes.put(attribute, value);
		refresh();
	}

	/** The class of the item decides its type. */
	public void setType(String type) {
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
		refresh();
	}

	public void disable() {
		disabled = true;
		refresh();
	}

	public void enable() {
		disabled = false;
		refresh();
	}

	/** In a form: starts a new row. */
	public void setStartRow(boolean startRow) {
		this.startRow = startRow;
		refresh();
	}

	/** In a form: the next item starts a new row. */
	public void setEndRow(boolean endRow) {
		this.endRow = endRow;
		refresh();
	}

	/** In a form: the columns the input spans (the title takes one more). */
	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
		refresh();
	}

	public void setWidth(int width) {
		this.width = width + "px";
		refresh();
	}

	public void setHeight(int height) {
		this.height = height + "px";
		refresh();
	}

	public void addChangedHandler(ChangedHandler handler) {
		changedHandlers.add(handler);
	}

	public void focusInItem() {
		if (input instanceof Focusable) {
			((Focusable) input).setFocus(true);
		}
	}
}
