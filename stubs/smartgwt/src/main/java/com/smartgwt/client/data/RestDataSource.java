// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.smartgwt.client.types.DSDataFormat;
import com.smartgwt.client.types.DSProtocol;

/** A data source whose operations POST JSON to its data URL (see DataSource). */
public class RestDataSource extends DataSource {

	public void setDataURL(String dataURL) {
		this.dataURL = dataURL;
	}

	/** Always JSON. */
	public void setDataFormat(DSDataFormat dataFormat) {
	}

	/** Always a JSON message by POST. */
	public void setDataProtocol(DSProtocol dataProtocol) {
	}

	public void setOperationBindings(OperationBinding... bindings) {
	}

	/** No prompt is shown while a request is out. */
	public void setShowPrompt(boolean showPrompt) {
	}
}
