// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid.events;

import com.smartgwt.client.widgets.grid.ListGridRecord;

public class EditorEnterEvent {

	private final ListGridRecord record;

	public EditorEnterEvent(ListGridRecord record) {
		this.record = record;
	}

	public ListGridRecord getRecord() {
		return record;
	}
}
