package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import java.io.Serializable;

/**
 * Base of the SmartGWT RestDataSource responses: 0 for success, -1 for failure.
 */
public class CRUDResponse implements Serializable {

	private static final long serialVersionUID = 2071306433466420410L;
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
