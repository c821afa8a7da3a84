/*
 * JPA entity for one stored file. Its bytes sit in a LOB column, and it links many-to-one to the
 * LabSession it belongs to; that session is loaded eagerly but never written to JSON. The Object[]
 * constructor builds an instance from a query row without the bytes, so files can be listed
 * without loading their content. Serialized with Jackson, unknown properties in input are ignored.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A file of lab data saved by a lab computer during a lab session.
 */
@Entity
@XmlRootElement
@Table(name = "LAB_DATA_FILE")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabDataFile extends NodeModel implements Serializable {

    private static final long serialVersionUID = 4526237715349532158L;

    /**
     * Filled in on persist; a new instance has a null id until it is saved.
     */
    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    /**
     * Required column; JSON gives it to the second, with no zone in the text.
     */
    @Column(name = "CREATED_DATE", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date createdDate;

    @Column(name = "DATA_NAME")
    private String dataName;

    @Column(name = "CONTENT_TYPE")
    private String contentType;

    /**
     * Large object column holding the raw file content; it stays null when built from a row.
     */
    @Lob
    @Column(name = "DATA")
    private byte[] data;

    /**
     * Eager, so the session comes with every load; it is hidden here and again on the getter so no
     * JSON output includes it.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "LAB_SESSION_ID")
    private LabSession parent;

    public LabDataFile() {
    }

    // Built from the row id, createdDate, dataName, contentType, parent; data stays null.
    public LabDataFile(Object[] cols) {
        // Columns must come in exactly this order. A mistyped entry throws ClassCastException, and
        // fewer than five entries throw ArrayIndexOutOfBoundsException.
        this.id = (Long) cols[0];
        this.createdDate = (Date) cols[1];
        this.dataName = (String) cols[2];
        this.contentType = (String) cols[3];
        this.parent = (LabSession) cols[4];
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @JsonIgnore
    public LabSession getParent() {
        return parent;
    }

    public void setParent(LabSession parent) {
        this.parent = parent;
    }
}
