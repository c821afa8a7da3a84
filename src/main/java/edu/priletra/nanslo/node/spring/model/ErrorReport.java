/*
 * Persists a record of a failure as a row in ERROR_REPORT. The row holds the exception's text and,
 * when known, the request text and a JSON form of the response message. The constructors turn live
 * objects into strings up front, so the entity keeps only text columns and links to no other
 * table. The creation time is stamped when the object is built. Equality, hashing and toString all
 * work by reflection over every field.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@XmlRootElement
@Table(name = "ERROR_REPORT")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorReport
        extends NodeModel
        implements Serializable {

    private static final long serialVersionUID = 1159229466844996679L;
    @Id
    @GeneratedValue
    @Column(name = "ERROR_REPORT_ID")
    private Long id;
    /**
     * Set when the Java object is constructed, not when the row is inserted, so the copy
     * constructor gets a fresh time rather than the source's.
     */
    @Column(name = "DATE_CREATED", nullable = false)
    @Temporal(value = TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date dateCreated = new Date();
    @Lob
    @Column(name = "EXCEPTION", nullable = false)
    private String exception;
    @Lob
    @Column(name = "REQUEST", nullable = true)
    private String requestMessage = null;
    @Lob
    @Column(name = "RESPONSE", nullable = true)
    private String nodeResponseMessage = null;

    /**
     * Keeps only Throwable.toString(), which is the class name plus the message; the stack trace
     * is not stored.
     */
    public ErrorReport(Exception exception) {
        this.exception = exception.toString();

    }

    public ErrorReport(Exception exception, String requestMessage, NodeResponseMessage nodeResponseMessage) {
        ObjectMapper mapper = new ObjectMapper();

        this.exception = exception.toString();
        this.requestMessage = requestMessage;

        try {
            // Stores the response as JSON. If Jackson cannot serialize it, this falls back to the
            // object's own toString so the report is still built.
            this.nodeResponseMessage = mapper.writeValueAsString(nodeResponseMessage);
        } catch (JsonProcessingException ex1) {
            this.nodeResponseMessage = nodeResponseMessage.toString();
        }
    }

    /**
     * Copies only the three text fields. The id stays null, so saving the copy inserts a new row,
     * and dateCreated is the time of copying.
     */
    public ErrorReport(ErrorReport e) {
        exception = e.getException();
        requestMessage = e.getRequestMessage();
        nodeResponseMessage = e.getNodeResponseMessage();
    }

    /**
     * No-argument constructor that JPA and JAXB need to instantiate the entity.
     */
    public ErrorReport(){

    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the dateCreated
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * @param dateCreated the dateCreated to set
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * @return the exception
     */
    public String getException() {
        return exception;
    }

    /**
     * @param exception the exception to set
     */
    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * @return the requestMessage
     */
    public String getRequestMessage() {
        return requestMessage;
    }

    /**
     * @param requestMessage the requestMessage to set
     */
    public void setRequestMessage(String requestMessage) {
        this.requestMessage = requestMessage;
    }

    /**
     * @return the nodeResponseMessage
     */
    public String getNodeResponseMessage() {
        return nodeResponseMessage;
    }

    /**
     * @param nodeResponseMessage the nodeResponseMessage to set
     */
    public void setNodeResponseMessage(String nodeResponseMessage) {
        this.nodeResponseMessage = nodeResponseMessage;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Reflection compares every field, including id and dateCreated, so two reports with identical
     * text but different ids or creation times are unequal; hashCode follows the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
