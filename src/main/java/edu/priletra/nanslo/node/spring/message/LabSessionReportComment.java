/*
 * Transfer copy of a lab comment: its text, technician and time. One constructor takes a
 * session-wide comment and the other a per-student comment. Both copy the same three values, so
 * report code can treat the two kinds alike.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import edu.priletra.nanslo.node.spring.model.LabComment;
import edu.priletra.nanslo.node.spring.model.LabSessionComment;

import java.util.Date;

public class LabSessionReportComment {
    private String comment;
    private String labTechnician;
    /**
     * Jackson writes the time as text with no zone part.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date time;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public LabSessionReportComment() {
        // intentionally blank
    }

    public LabSessionReportComment(LabSessionComment c) {
        comment = c.getComment();
        labTechnician = c.getLabTechnician();
        time = c.getTime();
    }

    public LabSessionReportComment(LabComment c) {
        comment = c.getComment();
        labTechnician = c.getLabTechnician();
        time = c.getTime();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLabTechnician() {
        return labTechnician;
    }

    public void setLabTechnician(String labTechnician) {
        this.labTechnician = labTechnician;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
