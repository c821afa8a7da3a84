/*
 * Unchecked exception that carries the NodeResponseMessage to report for a failed request,
 * optionally with the request text and a cause. cleanupUsers throws it with an ERROR status, and
 * its type is what makes that transaction roll back.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;

public class FailedMessageException extends RuntimeException {

	private static final long serialVersionUID = -8624656223472164975L;
	
	private NodeResponseMessage nodeResponseMessage = null;
	/**
	 * Stays null unless it is set or passed to the three-argument constructor.
	 */
	private String request;

	public FailedMessageException(NodeResponseMessage message) {
		this.nodeResponseMessage = message;
	}

	public FailedMessageException(NodeResponseMessage message, Throwable e) {
		super(e);
		nodeResponseMessage = message;
	}

	public NodeResponseMessage getNodeResponseMessage() {
		return nodeResponseMessage;
	}

	public void setNodeResponseMessage(NodeResponseMessage message) {
		this.nodeResponseMessage = message;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public FailedMessageException(NodeResponseMessage nodeResponseMessage,
			String request, Throwable e) {
		super(e);
		this.nodeResponseMessage = nodeResponseMessage;
		this.request = request;
	}

}
