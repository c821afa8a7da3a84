// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid.events;

public interface RecordDoubleClickHandler {
	void onRecordDoubleClick(RecordDoubleClickEvent event);
}
