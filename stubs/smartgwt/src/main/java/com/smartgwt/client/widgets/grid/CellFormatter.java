// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid;

public interface CellFormatter {
	/** Returns the cell's HTML. */
	String format(Object value, ListGridRecord record, int rowNum, int colNum);
}
