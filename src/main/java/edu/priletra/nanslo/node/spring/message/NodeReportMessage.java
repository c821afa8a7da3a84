/*
 * Carries a report request made of a start and end time and a resend flag that defaults to false.
 */
package edu.priletra.nanslo.node.spring.message;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NodeReportMessage {
	private Date startTime;
	private Date endTime;
	private Boolean resend = false;

	public NodeReportMessage() {
	}

	public NodeReportMessage(Boolean resend, String startTime, String endTime) {
		// Both times must match year/month/day hour:minute:second with slashes; a mismatch is
		// rethrown as an unchecked exception and no object is built.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			this.startTime = df.parse(startTime);
			this.endTime = df.parse(endTime);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		this.resend = resend;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * Returns the boxed flag, which is null only if null was set.
	 */
	public Boolean isResend() {
		return resend;
	}

	public void setResend(Boolean resend) {
		this.resend = resend;
	}

}
