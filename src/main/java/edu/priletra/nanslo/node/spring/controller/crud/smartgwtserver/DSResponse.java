/*
 * Envelope that wraps a single CRUD response under a response property; the no-argument
 * constructor leaves it null.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

public class DSResponse {

	private CRUDResponse response;

	public CRUDResponse getResponse() {
		return response;
	}

	public void setResponse(CRUDResponse response) {
		this.response = response;
	}
	
	public DSResponse(CRUDResponse result) {
        setResponse(result);
    }

	public DSResponse() {
	}

}
