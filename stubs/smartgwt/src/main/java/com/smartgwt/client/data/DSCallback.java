// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

public interface DSCallback {
	/** data is the reply's raw JavaScript data (an array for a fetch). */
	void execute(DSResponse dsResponse, Object data, DSRequest dsRequest);
}
