/*
 * Result holder: until set, status is false and statusString is null, so a response that is never
 * filled in reads as a failure with no text.
 */
package edu.priletra.nanslo.node.spring.message;

/**
 * GeneralResponseMessage: success flag and a status text
 */
public class GeneralResponseMessage {
	private boolean status;
	private String statusString;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}
}
