// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

public class DSResponse {

	private final Record[] data;

	DSResponse(Record[] data) {
		this.data = data;
	}

	public Record[] getData() {
		return data;
	}
}
