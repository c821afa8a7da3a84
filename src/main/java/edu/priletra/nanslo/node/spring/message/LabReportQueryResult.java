/*
 * Serializable report row for one lab session or one session comment. A comment-based instance
 * takes the session id, group and scheduled times from the comment's parent session. It takes the
 * technician, time and text from the comment itself. A session-based instance fills only the
 * session fields and leaves the three comment fields null. The date fields serialize through
 * Jackson as text with no zone part.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.LabSessionComment;

import java.io.Serializable;
import java.util.Date;

public class LabReportQueryResult implements Serializable {
    /**
     * Fixed serial version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -6092197797250967299L;
    private long labSessionId;
    private String adGroup;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date labStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date labEndTime;
    private String labTech;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date commentDate;
    private String comment;

    public LabReportQueryResult() {
        // intentionally blank
    }

    /**
     * c.getParent() must be non-null, since it supplies all four session fields.
     */
    public LabReportQueryResult(LabSessionComment c) {
        labSessionId = c.getParent().getLabSessionId();
        adGroup = c.getParent().getAdGroup();
        labStartTime = c.getParent().getScheduledLabStartTime();
        labEndTime = c.getParent().getScheduledLabEndTime();
        labTech = c.getLabTechnician();
        commentDate = c.getTime();
        comment = c.getComment();
    }

    /**
     * Sessions reported this way carry no comment, so labTech, commentDate and comment stay null.
     */
    public LabReportQueryResult(LabSession ls) {
        labSessionId = ls.getLabSessionId();
        adGroup = ls.getAdGroup();
        labStartTime = ls.getScheduledLabStartTime();
        labEndTime = ls.getScheduledLabEndTime();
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

}
