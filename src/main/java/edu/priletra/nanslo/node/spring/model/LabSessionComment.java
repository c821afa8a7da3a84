/*
 * Persists a timestamped technician comment on a lab session and is the owning side of
 * LabSession.comments: its parent field writes the LAB_SESSION_ID column. Instances come from a
 * constructor that parses a text time, from a copy constructor that points a comment at another
 * session, or from the no-argument constructor used by JPA. The parent link is loaded eagerly but
 * omitted from JSON and XML.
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
@Table(name = "LAB_SESSION_COMMENT")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabSessionComment
        extends NodeModel
        implements Serializable {

    private static final long serialVersionUID = 127571509189684539L;
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "LAB_TECHNICIAN", length = 255, nullable = false)
    private String labTechnician;

    @Column(name = "TIME", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date time;

    /**
     * Holds up to 3900 characters and may be null, unlike the technician and time columns.
     */
    @Column(name = "COMMENT", length = 3900)
    private String comment;

    /**
     * Must be set before saving for the comment to be tied to its session, because LabSession maps
     * its comment set by this field.
     */
    @JsonIgnore
    @XmlTransient
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "LAB_SESSION_ID")
    private LabSession parent;

    public LabSessionComment() {
    }

    /**
     * Used when LabSession is copied. The id, text, technician and the same Date instance are kept
     * and only the parent is replaced, so the copy still refers to the source's row.
     */
    public LabSessionComment(LabSessionComment copyFrom, LabSession parent){
        this.comment = copyFrom.getComment();
        this.id = copyFrom.getId();
        this.labTechnician = copyFrom.getLabTechnician();
        this.parent = parent;
        this.time = copyFrom.getTime();
    }

    /**
     * commentTime must match yyyy/MM/dd HH:mm:ss. The formatter is lenient by default, so
     * out-of-range fields roll over, and a ParseException surfaces as an unchecked
     * RuntimeException.
     */
    public LabSessionComment(Long id, String labTech, String commentTime, String comment) {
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
    public LabSession getParent() {
        return parent;
    }

    public void setParent(LabSession parent) {
        this.parent = parent;
    }
}
