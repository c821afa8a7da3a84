/*
 * Carries one access event as a login name, a time and an event type. The type is stored as the
 * enum constant's name string. The three-argument constructor converts an EventType, while the
 * setter accepts any string unchecked.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import edu.priletra.nanslo.node.spring.model.EventType;

import java.util.Date;

/**
 * SystemAccessEventMessage: a logon, logoff or attempt of a user on a lab computer
 */
public class SystemAccessEventMessage {
	private String loginName;
	/**
	 * The 'Z' is quoted, so it is matched as literal text and no zone is parsed from the value.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
	private Date loginTime;
	private String eventType;

	public SystemAccessEventMessage() {
	}

	public SystemAccessEventMessage(String loginName, Date loginTime, EventType eventType) {
		this.loginName = loginName;
		this.loginTime = loginTime;
		// A null eventType throws NullPointerException here.
		this.eventType = eventType.name();
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
}
