/*
 * One student's row in a lab session report: login name, pseudonym, user id, logon times and
 * comments. The UserLabRecord constructor takes the first logon, last logoff and first attempt
 * from the record's determineLoggedInTimes() result. It copies the identity fields from the
 * record's user and wraps each of the record's comments as a LabSessionReportComment. The three
 * dates serialize through Jackson as text with no zone part.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import edu.priletra.nanslo.node.spring.model.LabComment;
import edu.priletra.nanslo.node.spring.model.TimeSpanPlus;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LabSessionStudent {
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date firstLogon;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date lastLogoff;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date firstAttempt;
    private String loginName;
    private String pseudonym;
    private long userId;
    private List<LabSessionReportComment> comments;

    public LabSessionStudent() {
        // intentionally blank
    }

    public LabSessionStudent(UserLabRecord r) {
        // The record must return a non-null span here, and start, end and attempt all come from
        // this one call.
        TimeSpanPlus ts = r.determineLoggedInTimes();
        firstLogon = ts.getStart();
        lastLogoff = ts.getEnd();
        firstAttempt = ts.getAttempt();
        // The record must have a user, which supplies login name, id and pseudonym.
        loginName = r.getUser().getLoginName();
        userId = r.getUser().getId();
        pseudonym = r.getUser().getPseudonym();
        // Built from a record, comments is an empty list rather than null when there are none. The
        // no-argument constructor leaves it null.
        comments = new ArrayList<>();
        if (r.getComments() != null) {
            for (LabComment c : r.getComments()) {
                comments.add(new LabSessionReportComment(c));
            }
        }
    }

    public Date getFirstLogon() {
        return firstLogon;
    }

    public void setFirstLogon(Date firstLogon) {
        this.firstLogon = firstLogon;
    }

    public Date getLastLogoff() {
        return lastLogoff;
    }

    public void setLastLogoff(Date lastLogoff) {
        this.lastLogoff = lastLogoff;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPseudonym() {
        return pseudonym;
    }

    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }

    public List<LabSessionReportComment> getComments() {
        return comments;
    }

    public void setComments(List<LabSessionReportComment> comments) {
        this.comments = comments;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userid) {
        userId = userid;
    }

    /**
     * @return the firstAttempt
     */
    public Date getFirstAttempt() {
        return firstAttempt;
    }

    /**
     * @param firstAttempt the firstAttempt to set
     */
    public void setFirstAttempt(Date firstAttempt) {
        this.firstAttempt = firstAttempt;
    }

}
