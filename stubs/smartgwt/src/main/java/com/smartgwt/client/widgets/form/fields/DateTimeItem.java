// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.smartgwt.client.types.DateDisplayFormat;

import java.util.Date;

/**
 * A text field showing its date in the display format (MM/dd/yyyy HH:mm unless set otherwise).
 * Typed text that does not parse in that format is refused: the value stays as it was. Emptied
 * text clears the value.
 */
public class DateTimeItem extends FormItem {

	private DateTimeFormat format = DateTimeFormat.getFormat(DateDisplayFormat.TOUSSHORTDATETIME.pattern);

	public DateTimeItem(String name, String title) {
		super(name, title);
	}

	public void setDateFormatter(DateDisplayFormat dateFormatter) {
		format = DateTimeFormat.getFormat(dateFormatter.pattern);
		redraw();
	}

	/** Always a text field. */
	public void setUseTextField(boolean useTextField) {
	}

	/** No input mask: the text must parse in the display format. */
	public void setUseMask(boolean useMask) {
	}

	public Date getValueAsDate() {
		Object v = getValue();
		return v instanceof Date ? (Date) v : v == null ? null : parseWire(v.toString());
	}

	@Override
	Widget createInput() {
		TextBox box = new TextBox();
		box.setVisibleLength(16);
		return textInput(box);
	}

	/** An emptied field has no date. */
	@Override
	Object parse(String text) {
		if (text.isEmpty()) {
			return null;
		}
		try {
			return format.parseStrict(text);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	@Override
	String text() {
		Date date = value instanceof Date ? (Date) value : value == null ? null : parseWire(value.toString());
		return date == null ? "" : format.format(date);
	}
}
