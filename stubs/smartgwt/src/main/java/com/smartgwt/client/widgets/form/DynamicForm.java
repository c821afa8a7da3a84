// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form;

import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.DataSourceField;
import com.smartgwt.client.widgets.Canvas;
import com.smartgwt.client.widgets.form.fields.FormItem;
import com.smartgwt.client.widgets.grid.ListGrid;
import com.smartgwt.client.widgets.grid.ListGridRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items laid out in a CSS grid of numCols columns (a title takes a column, a field its colSpan).
 * editSelectedData remembers the values it shows; reset shows the remembered values again and
 * clearValues clears the values and forgets them.
 */
public class DynamicForm extends Canvas {

	private final List<FormItem> items = new ArrayList<FormItem>();
	private final Map<String, String> remembered = new HashMap<String, String>();

	public DynamicForm() {
		addStyleName("sg-form");
		setNumCols(2);
	}

	public void setNumCols(int numCols) {
		getElement().getStyle().setProperty("gridTemplateColumns", "repeat(" + numCols + ", max-content)");
	}

	/** Items without a title take that of their data source field. */
	public void setDataSource(DataSource dataSource, FormItem... formItems) {
		for (FormItem item : formItems) {
			DataSourceField field = item.getName() == null ? null : dataSource.getField(item.getName());
			if (item.getTitle() == null) {
				item.setTitle(field != null ? field.getTitle() : item.getName());
			}
			items.add(item);
			add(item);
		}
	}

	/** The height is a minimum: the form grows to show all its items. */
	@Override
	public void setHeight(String height) {
		getElement().getStyle().setProperty("minHeight", height.matches("\\d+") ? height + "px" : height);
	}

	public void clearValues() {
		remembered.clear();
		reset();
	}

	public void reset() {
		for (FormItem item : items) {
			item.setValue(item.getName() == null ? null : remembered.get(item.getName()));
		}
	}

	/** Shows the grid's selected record (nothing if none is selected). */
	public void editSelectedData(ListGrid grid) {
		ListGridRecord record = grid.getSelectedRecord();
		remembered.clear();
		for (FormItem item : items) {
			if (record != null && item.getName() != null) {
				remembered.put(item.getName(), record.getAttribute(item.getName()));
			}
		}
		reset();
	}
}
