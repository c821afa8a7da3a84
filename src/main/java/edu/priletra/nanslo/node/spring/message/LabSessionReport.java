/*
 * Snapshot of one lab session, used both for JSON transfer and for a plain-text report. The
 * LabSession constructor copies the session fields. It turns each session comment into a
 * LabSessionReportComment and each user lab record into a LabSessionStudent. printReport then
 * walks those lists to build a boxed, line-by-line summary. Every date in that text goes through
 * printFormat, which shares one static formatter and locks on it.
 */
package edu.priletra.nanslo.node.spring.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.LabSessionComment;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LabSessionReport {
    /**
     * The formatter is shared by all instances and used only by printFormat, under its lock.
     */
    private static SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd' at 'HH:mm:ss zzz");

    private String adGroup;
    private String labComputer;
    private Long labSessionId;
    /**
     * Jackson writes these dates as text with no zone part.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date scheduledLabStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date scheduledLabEndTime;
    private List<LabSessionReportComment> comments;
    private List<LabSessionStudent> students;
    private Long id;

    public LabSessionReport() {
        // intentionally blank
    }

    /**
     * Session-level fields are copied directly. The id comes through setId, and nested objects are
     * rebuilt as report types.
     */
    public LabSessionReport(LabSession s) {
        adGroup = s.getAdGroup();
        labComputer = s.getLabComputer();
        labSessionId = s.getLabSessionId();
        setId(s.getId());
        scheduledLabStartTime = s.getScheduledLabStartTime();
        scheduledLabEndTime = s.getScheduledLabEndTime();
        // Both lists start empty rather than null when the session has no comments or records, so
        // printReport can iterate them.
        comments = new ArrayList<>();
        if (s.getComments() != null) {
            for (LabSessionComment c : s.getComments()) {
                comments.add(new LabSessionReportComment(c));
            }
        }
        students = new ArrayList<>();
        if (s.getRecords() != null) {
            for (UserLabRecord r : s.getRecords()) {
                students.add(new LabSessionStudent(r));
            }
        }
    }

    public String getAdGroup() {
        return adGroup;
    }

    public void setAdGroup(String adGroup) {
        this.adGroup = adGroup;
    }

    public String getLabComputer() {
        return labComputer;
    }

    public void setLabComputer(String labComputer) {
        this.labComputer = labComputer;
    }

    public Long getLabSessionId() {
        return labSessionId;
    }

    public void setLabSessionId(Long labSessionId) {
        this.labSessionId = labSessionId;
    }

    public Date getScheduledLabStartTime() {
        return scheduledLabStartTime;
    }

    public void setScheduledLabStartTime(Date scheduledLabStartTime) {
        this.scheduledLabStartTime = scheduledLabStartTime;
    }

    public Date getScheduledLabEndTime() {
        return scheduledLabEndTime;
    }

    public void setScheduledLabEndTime(Date scheduledLabEndTime) {
        this.scheduledLabEndTime = scheduledLabEndTime;
    }

    public List<LabSessionReportComment> getComments() {
        return comments;
    }

    public void setComments(List<LabSessionReportComment> comments) {
        this.comments = comments;
    }

    public List<LabSessionStudent> getStudents() {
        return students;
    }

    public void setStudents(List<LabSessionStudent> students) {
        this.students = students;
    }

    /**
     * Builds the whole report in memory. It starts with a header holding the session id, schedule,
     * computer and group. Session-wide comments follow only when any exist. Then comes one block
     * per student, with logon times, first attempt, and either that student's comments or a "NO
     * COMMENTS ENTERED" line.
     */
    public String printReport() {
        StringWriter ow = new StringWriter();
        PrintWriter pw = new PrintWriter(ow);
        // Overall Information
        pw.println();
        pw.println();
        pw.println("+-----------------------------------------------------------------------------------");
        pw.println(String.format("| Lab Session id %d from %s to %s", getLabSessionId(),
                printFormat(getScheduledLabStartTime()), printFormat(getScheduledLabEndTime())));
        pw.println(String.format("|  labVIEW computer: %s group %s", getLabComputer(), getAdGroup()));
        if (getComments() != null && getComments().size() > 0) {
            pw.println("|    Overall Comments for Lab Session:");
            pw.println("|      Lab Tech(time)                          Comment");
            pw.println("|      --------------------------------------  ------------------------------------------------");
            for (LabSessionReportComment c : getComments()) {
                pw.println(String.format("|      %s(%s) : %s", c.getLabTechnician(), printFormat(c.getTime()),
                        c.getComment()));
            }
        }
        pw.println("|");
        for (LabSessionStudent s : getStudents()) {
            pw.println(String.format("|    Student loginName %s, psuedonym %s: first login %s, last logout %s",
                    s.getLoginName(), s.getPseudonym(), printFormat(s.getFirstLogon()), printFormat(s.getLastLogoff())));
            // firstAttempt goes to %s as a raw Date, so it prints in Date.toString form rather
            // than the pattern used for the other times.
            pw.println(String.format("|                           first attempt to log in: %s", s.getFirstAttempt()));

            if (s.getComments() != null && s.getComments().size() > 0) {
                pw.println("|          Lab Tech(time)                          Comment");
                pw.println("|          --------------------------------------  ------------------------------------------------");
                for (LabSessionReportComment c : s.getComments()) {
                    pw.println(String.format("|          %s(%s) : %s", c.getLabTechnician(), printFormat(c.getTime()),
                            c.getComment()));
                }
            } else {
                pw.println("|       NO COMMENTS ENTERED");
            }
            pw.println("|");
        }
        pw.println("+-----------------------------------------------------------------------------------");
        // Closing the PrintWriter flushes it into the StringWriter, whose text can still be read
        // afterwards.
        pw.close();
        return ow.toString();
    }

    /**
     * Null dates print as empty text instead of the word "null".
     */
    private Object printFormat(Date date) {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat holds mutable state while formatting, so the shared instance is used by
        // one thread at a time.
        synchronized (DF) {
            return DF.format(date);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
