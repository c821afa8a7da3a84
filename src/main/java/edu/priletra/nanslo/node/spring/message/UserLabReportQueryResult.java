/*
 * Builds one report row for a user in a lab session: the scheduled lab times, the user's first
 * login, last logoff and last attempt, and optionally one lab comment with its technician and
 * time. A row is built from a UserLabRecord, from a LabComment through its parent record, or by
 * merging one row's user and timing fields with another result's comment fields. The class is
 * Serializable, and Jackson writes its dates in a pattern that has no zone part.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import edu.priletra.nanslo.node.spring.model.LabComment;
import edu.priletra.nanslo.node.spring.model.TimeSpanPlus;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;

import java.io.Serializable;
import java.util.Date;

public class UserLabReportQueryResult implements Serializable {
	/**
	 * Held fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -9071775083291569292L;
	private long userId;
	private long labSessionId;
	private String adGroup;
	//Scheduled start, end
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date labStartTime;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date labEndTime;
	// User login and logoff
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date firstLoginTime;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date lastLogoffTime;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date lastAttemptTime;
	//Lab comment/annotation
	private String labTech;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date commentDate;
	private String comment;

	public UserLabReportQueryResult() {
	}
	
	/**
	 * Fills the user, session and timing fields from the comment's parent record first, then adds
	 * the three comment fields; the record constructor never sets those fields, so without this
	 * step they would stay null.
	 */
	public UserLabReportQueryResult(LabComment c) {
		this(c.getParent());
		labTech = c.getLabTechnician();
		commentDate = c.getTime();
		comment = c.getComment();
	}
	
	/**
	 * Leaves the comment fields null; all three logged-in times come from the single TimeSpanPlus
	 * that determineLoggedInTimes returns, mapped start to first login, end to last logoff and
	 * attempt to last attempt.
	 */
	public UserLabReportQueryResult(UserLabRecord ulr) {
		userId = ulr.getUser().getId();
		labSessionId = ulr.getLabSession().getLabSessionId();
		adGroup = ulr.getLabSession().getAdGroup();
		labStartTime = ulr.getLabSession().getScheduledLabStartTime();
		labEndTime = ulr.getLabSession().getScheduledLabEndTime();
		TimeSpanPlus tsp = ulr.determineLoggedInTimes();
		firstLoginTime = tsp.getStart();
		lastLogoffTime = tsp.getEnd();
		lastAttemptTime = tsp.getAttempt();
	}

	/**
	 * Takes every user, session and timing field from u and only the comment, its date and the lab
	 * tech from l, so a row built without a comment can be joined with a separate comment result.
	 */
	public UserLabReportQueryResult(UserLabReportQueryResult u, LabReportQueryResult l) {
		userId = u.getUserId();
		labSessionId = u.getLabSessionId();
		adGroup = u.getAdGroup();
		labStartTime = u.getLabStartTime();
		labEndTime = u.getLabEndTime();
		firstLoginTime = u.getFirstLoginTime();
		lastLogoffTime = u.getLastLogoffTime();
		lastAttemptTime = u.getLastAttemptTime();
		labTech = l.getLabTech();
		commentDate = l.getCommentDate();
		comment = l.getComment();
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

	public Date getFirstLoginTime() {
		return firstLoginTime;
	}

	public void setFirstLoginTime(Date firstLoginTime) {
		this.firstLoginTime = firstLoginTime;
	}

	public Date getLastLogoffTime() {
		return lastLogoffTime;
	}

	public void setLastLogoffTime(Date lastLogoffTime) {
		this.lastLogoffTime = lastLogoffTime;
	}

	public Date getLastAttemptTime() {
		return lastAttemptTime;
	}

	public void setLastAttemptTime(Date lastAttemptTime) {
		this.lastAttemptTime = lastAttemptTime;
	}

	public String getLabTech() {
		return labTech;
	}

	public void setLabTech(String labTech) {
		this.labTech = labTech;
	}

	public Date getCommentDate() {
		return commentDate;
	}

	public void setCommentDate(Date commentDate) {
		this.commentDate = commentDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAdGroup() {
		return adGroup;
	}

	public void setAdGroup(String adGroup) {
		this.adGroup = adGroup;
	}

	public Date getLabStartTime() {
		return labStartTime;
	}

	public void setLabStartTime(Date labStartTime) {
		this.labStartTime = labStartTime;
	}

	public Date getLabEndTime() {
		return labEndTime;
	}

	public void setLabEndTime(Date labEndTime) {
		this.labEndTime = labEndTime;
	}
}
