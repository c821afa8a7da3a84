/*
 * Persists a timestamped comment by a lab technician, attached to one UserLabRecord through the
 * USER_LAB_RECORD_ID column. One constructor parses a text timestamp; another copies an existing
 * comment while pointing it at a new parent. Plain accessors cover the rest. The parent link is
 * loaded eagerly but kept out of JSON and XML output.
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
@Table(name="LAB_COMMENT")
@JsonIgnoreProperties(ignoreUnknown=true)
public class LabComment extends NodeModel implements Serializable {
    private static final long serialVersionUID = 127571509189684539L;

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "LAB_TECHNICIAN", length=255, nullable = false)
    private String labTechnician;

    @Column(name = "TIME", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date time;

    /**
     * Holds up to 3900 characters and may be null, unlike the technician and time columns.
     */
    @Column(name = "COMMENT", length=3900)
    private String comment;

    @JsonIgnore
    @XmlTransient
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "USER_LAB_RECORD_ID")
    private UserLabRecord parent;

    public LabComment(){

    }

    /**
     * commentTime must match yyyy/MM/dd HH:mm:ss. A ParseException is rethrown unchecked, so bad
     * input fails construction instead of leaving time null. The formatter is lenient by default,
     * so out-of-range fields roll over rather than fail.
     */
    public LabComment(Long id, String labTech, String commentTime, String comment) {
        this.id = id;
        this.labTechnician = labTech;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            this.time = formatter.parse(commentTime);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        this.comment = comment;
    }

    /**
     * Keeps the source's id, so the copy stands for the same row. It also shares the same Date
     * instance for time, so mutating that Date affects both objects. Only the parent differs.
     */
    public LabComment(LabComment existing, UserLabRecord parent){
        this.comment = existing.getComment();
        this.id = existing.getId();
        this.labTechnician = existing.getLabTechnician();
        this.parent = parent;
        this.time = existing.getTime();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonIgnore
    public UserLabRecord getParent() {
        return parent;
    }

    public void setParent(UserLabRecord parent) {
        this.parent = parent;
    }
}
