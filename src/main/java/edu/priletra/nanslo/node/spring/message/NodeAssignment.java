/*
 * Carries one lab assignment for a user: login name and password, pseudonym, lab session and user
 * ids, the scheduled start and end, the ad group, the lab view computer, and an optional demo
 * flag. Jackson creates it with the no-arg constructor and then fills it in, reading both times in
 * the annotated pattern. The String constructors parse a slash-separated pattern instead. The Date
 * constructors take the times as they are. Each demo-flag constructor delegates to its
 * nine-argument partner and then sets the flag.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * NodeAssignment: POJO for receipt of assignment data
 */
public class NodeAssignment {
	private String loginName;
	private String loginPassword;
	private String pseudonym;
	/**
	 * Jackson reads and writes this date in the given pattern, where the trailing Z is a quoted
	 * literal character and not a zone field; labEndTime uses the same pattern.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
	private Date labStartTime;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
	private Date labEndTime;
	private String labAdGroup;
	private String labViewComputer;
	private long labSessionId;
	private long userId;
	/**
	 * Marked optional so JSON without this key still maps; when the key is absent, the field
	 * initializer leaves the flag FALSE rather than null.
	 */
	@JsonProperty(required=false)
	private Boolean demoRequest = Boolean.FALSE;
	
	public NodeAssignment() {}

	public NodeAssignment(String loginName, String loginPassword,
							String pseudonym, String labStartTime, String labEndTime,
							String labAdGroup, String labViewComputer, long labSessionId,
							long userId) {
		super();
		this.loginName = loginName;
		this.loginPassword = loginPassword;
		setPseudonym(pseudonym);
		// Times passed here must match year/month/day hour:minute:second with slashes, not the
		// JSON pattern; each call creates its own SimpleDateFormat, a class well known not to be
		// thread-safe.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			this.labStartTime = df.parse(labStartTime);
			this.labEndTime = df.parse(labEndTime);
		} catch (ParseException ex) {
			// A string that does not match the pattern stops construction with an unchecked
			// exception wrapping the ParseException, so callers need no throws clause.
			throw new RuntimeException(ex);
		}
		this.labAdGroup = labAdGroup;
		this.labViewComputer = labViewComputer;
		this.labSessionId = labSessionId;
		this.userId = userId;
	}
	
	public NodeAssignment(String loginName, String loginPassword,
			String pseudonym, String labStartTime, String labEndTime,
			String labAdGroup, String labViewComputer, long labSessionId,
			long userId, boolean demoRequest) {
		this(loginName, loginPassword, pseudonym, labStartTime,labEndTime, labAdGroup, labViewComputer, labSessionId,userId);
		// Runs after the delegated constructor returns, so it replaces the FALSE default.
		this.demoRequest = demoRequest;
	}

	/**
	 * Stores both dates without parsing and unboxes the Long userId into the long field, so
	 * passing a null userId throws NullPointerException; demoRequest stays FALSE.
	 */
	public NodeAssignment(String loginName, String loginPassword,
			String pseudonym, Date labStartTime, Date labEndTime,
			String labAdGroup, String labViewComputer, long labSessionId,
			Long userId) {
		super();
		this.loginName = loginName;
		this.loginPassword = loginPassword;
		this.pseudonym = pseudonym;
		this.labStartTime = labStartTime;
		this.labEndTime = labEndTime;
		this.labAdGroup = labAdGroup;
		this.labViewComputer = labViewComputer;
		this.labSessionId = labSessionId;
		this.userId = userId;
	}
	
	public NodeAssignment(String loginName, String loginPassword,
			String pseudonym, Date labStartTime, Date labEndTime,
			String labAdGroup, String labViewComputer, long labSessionId,
			Long userId, boolean demoRequest) {
		this(loginName, loginPassword, pseudonym, labStartTime,labEndTime, labAdGroup, labViewComputer, labSessionId,userId);
		this.demoRequest = demoRequest;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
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

	public String getLabAdGroup() {
		return labAdGroup;
	}

	public void setLabAdGroup(String labAdGroup) {
		this.labAdGroup = labAdGroup;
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

	public String getPseudonym() {
		return pseudonym;
	}

	public void setPseudonym(String pseudonym) {
		this.pseudonym = pseudonym;
	}

	public String getLabViewComputer() {
		return labViewComputer;
	}

	public void setLabViewComputer(String labViewComputer) {
		this.labViewComputer = labViewComputer;
	}

	public Boolean getDemoRequest() {
		return demoRequest;
	}

	public void setDemoRequest(Boolean demoRequest) {
		this.demoRequest = demoRequest;
	}
}
