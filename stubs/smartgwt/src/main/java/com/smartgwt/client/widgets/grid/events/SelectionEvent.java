// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid.events;

import com.smartgwt.client.widgets.grid.ListGridRecord;

public class SelectionEvent {

	private final ListGridRecord record;

	public SelectionEvent(ListGridRecord record) {
		this.record = record;
	}

	public ListGridRecord getRecord() {
		return record;
	}
}
