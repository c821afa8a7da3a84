/*
 * Names a user within a lab session for cleanup, with a remove flag that JSON may omit and that
 * defaults to false.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserCleanup {
	private long labSessionId;
	private long userId;
	@JsonProperty(required=false)
	private boolean remove = false;

	public UserCleanup() {
	}

	/**
	 * Leaves remove false; the three-argument constructor chains here and then sets it.
	 */
	public UserCleanup(long labSessionId, long userId) {
		this.labSessionId = labSessionId;
		this.userId = userId;
	}
	
	public UserCleanup(long labSessionId, long userId, boolean remove) {
		this(labSessionId, userId);
		this.remove = remove;
	}

	public long getLabSessionId() {
		return labSessionId;
	}

	public void setLabSessionId(long labSessionId) {
		this.labSessionId = labSessionId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
}
