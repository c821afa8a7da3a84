// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.widgets.grid;

import com.google.gwt.core.client.JavaScriptObject;
import com.smartgwt.client.data.Record;

public class ListGridRecord extends Record {

	public ListGridRecord() {
	}

	public ListGridRecord(JavaScriptObject jsObj) {
		super(jsObj);
	}
}
