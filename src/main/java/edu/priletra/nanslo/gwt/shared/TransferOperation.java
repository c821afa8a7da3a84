/*
 * Serializable value holder pairing a user id and a lab session id with a group name. Its
 * no-argument constructor and setters let it be rebuilt field by field when deserialized.
 */
package edu.priletra.nanslo.gwt.shared;

import java.io.Serializable;

public class TransferOperation implements Serializable {

	/**
	 * Fixed serialization version; changing it breaks compatibility with instances serialized
	 * under the old value.
	 */
	private static final long serialVersionUID = 480032791242047041L;
	
	private long userId;
	private long labSessionId;
	private String adGroup;
	
	public TransferOperation() {
		super();
	}

	public TransferOperation(long userId, long labSessionId, String adGroup) {
		this.userId = userId;
		this.labSessionId = labSessionId;
		this.adGroup = adGroup;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getLabSessionId() {
		return labSessionId;
	}

	public void setLabSessionId(long labSessionId) {
		this.labSessionId = labSessionId;
	}

	public String getAdGroup() {
		return adGroup;
	}

	public void setAdGroup(String adGroup) {
		this.adGroup = adGroup;
	}

}
