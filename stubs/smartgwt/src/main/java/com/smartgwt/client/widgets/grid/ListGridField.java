// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid;

import com.smartgwt.client.types.DateDisplayFormat;
import com.smartgwt.client.widgets.form.fields.FormItem;

/** A column. Without a title it takes its data source field's title, or its name. */
public class ListGridField {

	final String name;
	final String title;
	final int width;
	CellFormatter cellFormatter;
	SortNormalizer sortNormalizer;
	boolean canEdit = true;
	DateDisplayFormat dateFormatter;
	FormItem editor;

	public ListGridField(String name) {
		this(name, null, 0);
	}

	public ListGridField(String name, int width) {
		this(name, null, width);
	}

	/** width in pixels; 0 shares the width left over. */
	public ListGridField(String name, String title, int width) {
		this.name = name;
		this.title = title;
		this.width = width;
	}

	public void setCellFormatter(CellFormatter cellFormatter) {
		this.cellFormatter = cellFormatter;
	}

	public void setSortNormalizer(SortNormalizer sortNormalizer) {
		this.sortNormalizer = sortNormalizer;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	/** The value is read as a date and shown in this format. */
	public void setDateFormatter(DateDisplayFormat dateFormatter) {
		this.dateFormatter = dateFormatter;
	}

	/** The item that edits this column (one row is edited at a time). */
	public void setEditorProperties(FormItem editor) {
		this.editor = editor;
	}
}
