/*
 * Data-source request whose record payload is typed as a LabSession, with oldValues holding the
 * record as it stood before the change, alongside whatever the DSRequest parent carries.
 */
package edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver;

import edu.priletra.nanslo.node.spring.model.LabSession;

import java.io.Serializable;

public class LabSessionDSRequest extends DSRequest implements Serializable {

	private static final long serialVersionUID = -6098852414781998966L;
	private LabSession data;
    private LabSession oldValues;

    public LabSession getData() {
        return data;
    }

    public void setData(LabSession data) {
        this.data = data;
    }

    public LabSession getOldValues() {
        return oldValues;
    }

    public void setOldValues(LabSession oldValues) {
        this.oldValues = oldValues;
    }
}
