/*
 * Successful create/update/delete reply: a CRUD response carrying one arbitrary result object as
 * its data, set through the constructor.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import java.io.Serializable;

public class CUDSuccessfulResponse extends CRUDResponse implements Serializable {

	private static final long serialVersionUID = -2879102267016964785L;
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public CUDSuccessfulResponse(Object result) {
        setData(result);
    }


}
