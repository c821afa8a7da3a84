// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

/**
 * Request properties. The wire request carries only the operation type and the data (the criteria
 * or the record), so rows, sort and the rest are accepted and not sent.
 */
public class DSRequest {

	public void setStartRow(Integer startRow) {
	}

	public void setEndRow(Integer endRow) {
	}

	public void setSortBy(String[] sortBy) {
	}

	public void setCriteria(Criteria criteria) {
	}

	public void setData(Record data) {
	}
}
