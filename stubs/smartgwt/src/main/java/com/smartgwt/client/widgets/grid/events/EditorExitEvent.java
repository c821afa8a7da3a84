// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid.events;

import com.smartgwt.client.widgets.grid.ListGridRecord;

public class EditorExitEvent {

	private final ListGridRecord record;
	private final Object newValue;

	/** record is null while a new row is edited. */
	public EditorExitEvent(ListGridRecord record, Object newValue) {
		this.record = record;
		this.newValue = newValue;
	}

	public ListGridRecord getRecord() {
		return record;
	}

	public Object getNewValue() {
		return newValue;
	}
}
