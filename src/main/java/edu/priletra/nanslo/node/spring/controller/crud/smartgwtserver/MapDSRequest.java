/*
 * A request whose data part is read as a map from field name to value, beside the operation type
 * inherited from DSRequest.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import java.io.Serializable;
import java.util.Map;

public class MapDSRequest extends DSRequest implements Serializable {

	private static final long serialVersionUID = 5196011606862512154L;
	private Map<String, Object> data;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
