// Stand-in for SmartGWT (not the real library): only what the admin screen calls.
package com.smartgwt.client.data;

import com.smartgwt.client.types.DSDataFormat;
import com.smartgwt.client.types.DSOperationType;
import com.smartgwt.client.types.DSProtocol;

/** Every operation of the stand-in is a JSON POST, so bindings only restate it. */
public class OperationBinding {

	public void setOperationType(DSOperationType operationType) {
	}

	public void setDataProtocol(DSProtocol dataProtocol) {
	}

	public void setDataFormat(DSDataFormat dataFormat) {
	}
}
