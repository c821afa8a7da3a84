// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid.events;

public class RemoveRecordClickEvent {

	private final int rowNum;
	private boolean cancelled;

	public RemoveRecordClickEvent(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getRowNum() {
		return rowNum;
	}

	/** The row is not removed. */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
