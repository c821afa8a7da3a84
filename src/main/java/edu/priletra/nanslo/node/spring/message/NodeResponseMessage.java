package edu.priletra.nanslo.node.spring.message;

/**
 * NodeResponseMessage: the status and details of processing a message, sent back as JSON
 */
public class NodeResponseMessage {
	private StatusType status;
	private String details;

	public NodeResponseMessage() {
	}

	public NodeResponseMessage(StatusType status, String details) {
		this.status = status;
		this.details = details;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType status) {
		this.status = status;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
