/*
 * Error response: the constructor marks it failed with status -1 and keeps the given message in
 * data; there is no no-argument constructor.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import java.io.Serializable;

public class CUDErrorResponse extends CRUDResponse implements Serializable {

	private static final long serialVersionUID = 6716484744113802839L;
	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public CUDErrorResponse(String message) {
		setStatus(-1);
		setData(message);
	}
}
