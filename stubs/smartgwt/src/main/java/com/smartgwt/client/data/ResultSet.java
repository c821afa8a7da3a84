// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.google.gwt.core.client.JavaScriptObject;

/** Rows already fetched; sorting and filtering are always done by the grid on the client. */
public class ResultSet extends RecordList {

	public ResultSet(DataSource dataSource) {
		super(JavaScriptObject.createArray());
	}

	/** The length is always that of the data given. */
	public void setInitialLength(int length) {
	}

	public void setInitialData(Record[] data) {
		for (Record r : data) {
			add(r);
		}
	}

	public void setUseClientSorting(boolean useClientSorting) {
	}

	public void setUseClientFiltering(boolean useClientFiltering) {
	}

	public int getResultSize() {
		return getLength();
	}
}
