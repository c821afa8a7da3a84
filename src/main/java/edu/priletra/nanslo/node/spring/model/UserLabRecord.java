/*
 * A JPA entity for one user's part in a lab session: its access events (attempt, logon, logoff),
 * its comments and a cleaned-up flag. The record owns its events and comments, which cascade fully
 * with orphan removal and database-level delete. The user is only persisted, merged, refreshed or
 * detached with it, and the session is only refreshed. The copying constructors build new events,
 * comments and user but keep or swap the session reference. determineLoggedInTimes sorts the
 * events in place and folds them into a TimeSpanPlus.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@XmlRootElement
@XmlAccessorType (XmlAccessType.FIELD)
@Table(name="USER_LAB_RECORD")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLabRecord extends NodeModel implements Serializable {

    // This is the starting upper bound when searching for the earliest logon. Any earlier logon
    // replaces it, and if it is never replaced, no start is set.
    private static final String BIG_DATE = "2100-01-01";

    private static final long serialVersionUID = 5454572338376807986L;

    @Id
    @GeneratedValue
    @Column(name="ID")
    private Long id;

    // The field is hidden from both JSON and XML, so serializing a record does not walk back into
    // its session.
    @JsonIgnore
    @XmlTransient
    @JsonBackReference
    @ManyToOne(cascade=CascadeType.REFRESH, fetch=FetchType.EAGER)
    @JoinColumn(name="LAB_SESSION_ID")
    private LabSession labSession; 

    // The JPA cascades but REMOVE: the User row is shared by the user's other records.
    @ManyToOne(cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, fetch=FetchType.EAGER)
    @JoinColumn(name="USER_ID")
    private User user; 

    // SystemAccessEvent.parent holds the foreign key, so every event must point at this record, as
    // the constructors do by passing this. Removing an event from the list deletes it, and
    // OnDelete adds a database ON DELETE CASCADE.
    @OneToMany(
            cascade=CascadeType.ALL,
            fetch = FetchType.EAGER,
            orphanRemoval=true,
            mappedBy="parent")
    @OnDelete(action=OnDeleteAction.CASCADE)
    private List<SystemAccessEvent> accessEvents;

    // The comments follow the same ownership rules as the events. They are kept in a Set, so
    // comments that are equal by LabComment's equals collapse to one.
    @OneToMany(
            cascade=CascadeType.ALL,
            fetch = FetchType.EAGER,
            orphanRemoval=true,
            mappedBy="parent")
    @OnDelete(action=OnDeleteAction.CASCADE)
    private Set<LabComment> comments;

    @Column(name="CLEANED_UP")
    private boolean cleanedUp = false;

    public UserLabRecord() {
        super();
    }

    public UserLabRecord(Long id, LabSession session, User user, String strStart, 
            String strEnd, LabComment[] comments) {
        // A non-null strStart becomes a LOGON event and a non-null strEnd becomes a LOGOFF event,
        // so there are zero to two events. The comments array must be non-null, and an empty array
        // gives an empty set.
        this.id = id;

        this.labSession = session;
        this.user = user;

        this.accessEvents = new ArrayList<SystemAccessEvent>();

        if(strStart != null) {
            SystemAccessEvent event = new SystemAccessEvent(strStart, EventType.LOGON, this);
            this.accessEvents.add(event);
        }

        if(strEnd != null) {
            SystemAccessEvent event = new SystemAccessEvent(strEnd, EventType.LOGOFF, this);
            this.accessEvents.add(event);
        }

        this.comments = new HashSet<LabComment>();
        this.comments.addAll(Arrays.asList(comments));

        this.cleanedUp = false;
    }

    // This is a deep copy: each event is rebuilt with the same time and type, and each comment is
    // rebuilt through LabComment(c, this). Null collections on other stay null here, and the id is
    // kept.
    public UserLabRecord(UserLabRecord other, LabSession parent) {
        super();
        if(other.getAccessEvents() != null) {
            this.accessEvents = new ArrayList<SystemAccessEvent>();
            for(SystemAccessEvent e : other.getAccessEvents()) {
                this.getAccessEvents().add(new SystemAccessEvent(e.getTime(), e.getEventType(), this));
            }
        }
        this.cleanedUp = other.isCleanedUp();
        if(other.getComments() != null) {
            this.comments = new HashSet<LabComment>();
            for(LabComment c : other.getComments()) {
                this.getComments().add(new LabComment(c, this));
            }
        }
        this.id = other.getId();
        this.labSession = parent;
        // The user is copied through User's copy constructor, so other's user must be non-null and
        // its messages are not carried over.
        this.user = new User(other.getUser());
    }

    public UserLabRecord(UserLabRecord other) {
        // The copy points at the same LabSession object as the original.
        this(other, other.getLabSession());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonIgnore
    @JsonBackReference
    public LabSession getLabSession() {
        return labSession;
    }

    public void setLabSession(LabSession labSession) {
        this.labSession = labSession;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Set<LabComment> getComments() {
        return comments;
    }

    public void setComments(Set<LabComment> comments) {
        this.comments = comments;
    }

    public List<SystemAccessEvent> getAccessEvents() {
        return accessEvents;
    }

    public void setAccessEvents(List<SystemAccessEvent> accessEvents) {
        this.accessEvents = accessEvents;
    }

    public boolean isCleanedUp() {
        return cleanedUp;
    }

    public void setCleanedUp(boolean cleanedUp) {
        this.cleanedUp = cleanedUp;
    }

    // The result is true when the last LOGON or LOGOFF in sorted order is a LOGON. ATTEMPT events
    // do not affect it.
    public boolean determineIsLoggedInNow() {
        TimeSpanPlus ts = determineLoggedInTimes();
        return ts.isLoggedIn();
    }

    // Without events, the result has loggedIn false and no start, end or attempt. Otherwise it
    // scans once for the earliest logon, the latest logoff and the latest attempt, each checked
    // against a sentinel.
    public TimeSpanPlus determineLoggedInTimes() {
        TimeSpanPlus ts = new TimeSpanPlus();

        ts.setLoggedIn(false);

        if(this.getAccessEvents() != null 
                && !this.getAccessEvents().isEmpty()) {
            List<SystemAccessEvent> list = this.getAccessEvents();
            // The record's own list is sorted by natural ordering, so its order changes as a side
            // effect. loggedIn depends on this order.
            Collections.sort(list);

            // The epoch is the starting lower bound for the latest logoff and the latest attempt.
            Date maxDate = new Date(0);
            Date minDate = null;
            try {
                // The fixed string always parses. SimpleDateFormat reads it in the default time
                // zone.
                minDate = new SimpleDateFormat("yyyy-MM-dd"). parse(BIG_DATE);
            } catch (ParseException e1) {
                throw new RuntimeException("CODE ERROR: This cannot happen, it is hardcoded!");
            }
            Date currentStart = new Date(minDate.getTime());
            Date currentEnd = new Date(maxDate.getTime());
            Date currentAttempt = new Date(maxDate.getTime());

            // For example, with LOGON 09:00, LOGOFF 10:00 and LOGON 11:00, start is 09:00, end is
            // 10:00 and loggedIn is true. Adding a later LOGOFF at 12:00 makes end 12:00 and
            // loggedIn false.
            for(SystemAccessEvent e : this.getAccessEvents()) {
                switch(e.getEventType()) {
                    case ATTEMPT:
                        if(e.getTime().after(currentAttempt)){
                            currentAttempt = new Date(e.getTime().getTime());
                        }
                        break;
                    case LOGON:
                        if(e.getTime().before(currentStart)){
                            currentStart = new Date(e.getTime().getTime());
                        }
                        ts.setLoggedIn(true);
                        break;
                    case LOGOFF:
                        if(e.getTime().after(currentEnd)){
                            currentEnd = new Date(e.getTime().getTime());
                        }
                        ts.setLoggedIn(false);
                        break;
                    default:
                        break;
                }
            }

            // If the sentinel is unchanged, no LOGON was seen, so start is left unset, and the
            // same holds for end and attempt below.
            if(!minDate.equals(currentStart)) {
                ts.setStart(currentStart);
            }

            if(!maxDate.equals(currentEnd)) {
                ts.setEnd(currentEnd);
            }

            if(!maxDate.equals(currentAttempt)) {
                ts.setAttempt(currentAttempt);
            }
        }

        return ts;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
