// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.form.fields;

import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.smartgwt.client.data.DataSource;
import com.smartgwt.client.data.Record;

/** A GWT ListBox whose options are the cache data of a client-only data source. */
public class SelectItem extends FormItem {

	private DataSource optionDataSource;
	private String displayField;
	private String valueField;

	public SelectItem(String name) {
		super(name);
	}

	public void setOptionDataSource(DataSource optionDataSource) {
		this.optionDataSource = optionDataSource;
		redraw();
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
		redraw();
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
		redraw();
	}

	@Override
	Widget createInput() {
		final ListBox box = new ListBox();
		box.addChangeHandler(e -> {
			value = box.getSelectedIndex() < 0 ? null : box.getValue(box.getSelectedIndex());
			fireChanged();
		});
		return box;
	}

	@Override
	void show() {
		ListBox box = (ListBox) input;
		box.clear();
		String vf = valueField != null ? valueField : getName();
		String df = displayField != null ? displayField : vf;
		// Options come only from the option data source's cache data and are never fetched, unlike
		// SmartGWT, which fetches them through the option data source.
		for (Record r : optionDataSource == null ? new Record[0] : optionDataSource.getCacheData()) {
			String v = r.getAttribute(vf);
			box.addItem(r.getAttribute(df), v);
			if (v != null && v.equals(value)) {
				box.setSelectedIndex(box.getItemCount() - 1);
			}
		}
		if (value == null) {
			box.setSelectedIndex(-1);
		}
	}
}
