/*
 * Persists one scheduled lab session: the schedule's session id, the lab computer, the directory
 * group, start and end times, reporting and demo flags, and two eagerly loaded child sets.
 * Comments are owned by LabSessionComment.parent, while user records are joined through a
 * LAB_SESSION_ID column on their own table; both sets cascade every operation. The copy
 * constructor and createNewGUILabSession rebuild each child with the new session passed in.
 * createNewGUILabSession then calls convertForGUI, which swaps each record for a UserLabRecordEx
 * built from it.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import edu.priletra.nanslo.node.utils.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@XmlRootElement
@Table(name = "LAB_SESSION")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabSession
        extends NodeModel
        implements Serializable {

    private static final long serialVersionUID = 6664799132589013387L;

    /**
     * Formats the source times back to text and lets the main constructor parse them, so
     * Constants.getDateFormatter() must produce text that the yyyy/MM/dd HH:mm:ss parser accepts.
     * The id, reported and demo values are not carried over, so the copy has a null id and the
     * default flags.
     */
    public LabSession(LabSession session) {
        this(session.getLabSessionId(),
                session.getLabComputer(),
                session.getAdGroup(),
                Constants.getDateFormatter().format(session.getScheduledLabStartTime()),
                Constants.getDateFormatter().format(session.getScheduledLabEndTime()),
                null
        );

        // Each record and comment is re-created with this session passed in, so the copies point
        // at the new session rather than the source. When a source set is null, records stay the
        // empty set from the main constructor and comments stay null.
        if (session.getRecords() != null){
            this.setRecords(new HashSet<>());
            for(UserLabRecord r : session.getRecords()){
                this.getRecords().add(new UserLabRecord(r ,this));
            }
        }

        if (session.getComments() != null){
            this.setComments(new HashSet<>());
            for (LabSessionComment c: session.getComments()){
                this.getComments().add(new LabSessionComment(c,this));
            }
        }
    }

    /**
     * Both time strings must match yyyy/MM/dd HH:mm:ss, and a parse failure is rethrown as
     * RuntimeException. A null records array yields an empty set, while comments are left null by
     * this constructor.
     */
    public LabSession(
            Long labSessionId,
            String labComputer, String adGroup,
            String scheduledLabStartTimeString,
            String scheduledLabEndTimeString,
            UserLabRecord[] records) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        this.labSessionId = labSessionId;
        setLabComputer(labComputer);
        setAdGroup(adGroup);

        try {
            scheduledLabStartTime = formatter.parse(scheduledLabStartTimeString);
            scheduledLabEndTime = formatter.parse(scheduledLabEndTimeString);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        this.records = new HashSet<UserLabRecord>();
        if (records != null){
            this.records.addAll(Arrays.asList(records));
        }
    }

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "SCHED_SESSION_ID", nullable = false)
    private Long labSessionId;

    @Column(name="LABVIEW_COMPUTER", nullable= false)
    private String labComputer;

    @Column(name="AD_GROUP", nullable=false)
    private String adGroup;

    /**
     * mappedBy means LabSessionComment.parent holds the foreign key, so a comment added here is
     * stored with its session only if its parent is set. orphanRemoval deletes the row of any
     * comment removed from the set.
     */
    @OneToMany(cascade = (CascadeType.ALL),
            fetch = FetchType.EAGER,
            orphanRemoval = true,
            mappedBy = "parent",
            targetEntity = LabSessionComment.class)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Set<LabSessionComment> comments;

    @Column(name = "LAB_START_TIME", nullable = false)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduledLabStartTime;

    @Column(name = "LAB_END_TIME", nullable = false)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduledLabEndTime;

    /**
     * Primitive, so it is never null and defaults to false.
     */
    @Column(name = "REPORTED")
    private boolean reported = false;

    /**
     * Boxed, so it can be set to null, and isDemo then returns null.
     */
    @Column(name = "DEMO")
    private Boolean demo = false;

    /**
     * No mappedBy, so the session side writes LAB_SESSION_ID on each record's row through this
     * join column.
     */
    @OneToMany(cascade = {CascadeType.ALL, CascadeType.REMOVE}, fetch = FetchType.EAGER)
    @JoinColumn(name = "LAB_SESSION_ID")
    private Set<UserLabRecord> records;

    public LabSession() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Set<UserLabRecord> getRecords() {
        return records;
    }

    public void setRecords(Set<UserLabRecord> records) {
        this.records = records;
    }

    public String getLabComputer(){
        return labComputer;
    }
    public void setLabComputer(String labComputer){
        this.labComputer = labComputer;
    }

    public String getAdGroup() {
        return adGroup;
    }

    public void setAdGroup(String adGroup) {
        this.adGroup = adGroup;
    }

    public Set<LabSessionComment> getComments() {
        return comments;
    }

    public void setComments(Set<LabSessionComment> comments) {
        this.comments = comments;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public Boolean isDemo() {
        return demo;
    }

    public void setDemo(Boolean demo) {
        this.demo = demo;
    }

    public Long getLabSessionId() {
        return labSessionId;
    }

    public void setLabSessionId(Long sessionId) {
        this.labSessionId = sessionId;
    }

    /**
     * Collects the new records in a list and then a HashSet, so entries that compare equal
     * collapse to one. A null record set is left as it is.
     */
    public void convertForGUI(){
        if (this.getRecords() != null){
            List<UserLabRecordEx> newRecs = new ArrayList<>();
            for(UserLabRecord r: this.getRecords()){
                newRecs.add(new UserLabRecordEx(r));
            }
            this.setRecords(new HashSet<>(newRecs));
        }
    }

    /**
     * Returns null for null input. Both scheduled times must be non-null because they are cloned
     * through getTime(); the clones keep the result's dates independent of the source. Comments
     * and records are rebuilt with the result as their parent, and only then does convertForGUI
     * replace the records.
     */
    public static LabSession createNewGUILabSession(LabSession existing){
        LabSession result = null;
        if (existing != null) {
            result = new LabSession();
            result.setAdGroup(existing.getAdGroup());
            result.setId(existing.getId());
            result.setLabComputer(existing.getLabComputer());
            result.setReported(existing.isReported());
            result.setLabSessionId(existing.getLabSessionId());
            result.setScheduledLabEndTime(new Date(existing.getScheduledLabEndTime().getTime()));
            result.setScheduledLabStartTime(new Date(existing.getScheduledLabStartTime().getTime()));

            if (existing.getComments() != null){
                result.setComments(new HashSet<>());
                for (LabSessionComment c: existing.getComments()){
                    result.getComments().add(new LabSessionComment(c,result));
                }
            }

            if (existing.getRecords() != null){
                result.setRecords(new HashSet<>());
                for (UserLabRecord u : existing.getRecords()){
                    result.getRecords().add(new UserLabRecord(u, result));
                }
            }

            result.convertForGUI();
        }
        return  result;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
