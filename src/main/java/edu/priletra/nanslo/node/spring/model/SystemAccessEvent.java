/*
 * Persists one timed access event of an EventType kind, tied to a UserLabRecord through
 * USER_LAB_RECORD_ID. Events can be built from a Date or from text in yyyy/MM/dd HH:mm:ss form.
 * Events order themselves by time, so collections of them can be sorted chronologically. The
 * parent link is loaded eagerly but left out of JSON and XML.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Table(name = "SYSTEM_ACCESS_EVENT")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemAccessEvent
        extends NodeModel
        implements Serializable, Comparable<SystemAccessEvent> {

    private static final long serialVersionUID = -1053366742010908978L;
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;
    @Column(name = "TIME", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date time;

    @Column(name = "EVENT_TYPE")
    private EventType eventType;
    @JsonIgnore
    @XmlTransient
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "USER_LAB_RECORD_ID")
    private UserLabRecord parent;

    public SystemAccessEvent() {
    }

    /**
     * Delegates first to set parent and type, then overwrites the placeholder current time with
     * the parsed value. A null timeString gives a null time, and unparsable text throws
     * RuntimeException.
     */
    public SystemAccessEvent(String timeString, EventType eventType, UserLabRecord parent) {
        this(new Date(), eventType, parent);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (timeString != null) {
            try {
                this.time = formatter.parse(timeString);
            } catch (ParseException ex) {
                throw new RuntimeException("Unable to parse date ", ex);
            }
        } else {
            this.time = null;
        }
    }

    /**
     * Stores the given Date instance as is, so the caller and the event share it.
     */
    public SystemAccessEvent(Date time, EventType type, UserLabRecord parent) {
        this.parent = parent;
        this.eventType = type;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    @JsonIgnore
    public UserLabRecord getParent() {
        return parent;
    }

    public void setParent(UserLabRecord parent) {
        this.parent = parent;
    }

    /**
     * Orders events by time, earliest first. Returns 0 when o is null or when this event's time is
     * null, so such events compare as equal to any other.
     */
    @Override
    public int compareTo(SystemAccessEvent o) {
        if (o == null){
            return 0;
        } else if (this.getTime() == null) {
            return 0;
        }
        return this.getTime().compareTo(o.getTime());
    }
}
