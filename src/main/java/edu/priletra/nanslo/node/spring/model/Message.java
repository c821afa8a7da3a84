/*
 * JPA entity for one stored text. The text is kept in a LOB column, together with a creation time
 * that defaults to the moment the object is built. Users are linked many-to-many through the
 * USER_MESSAGE join table, with MESSAGE_ID for this side and USER_ID for the user. That link is
 * loaded lazily and left out of JSON. The copy constructor gives an instance carrying only id,
 * date and text.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A stored scheduler message with its response, linked to the users it names.
 */
@Entity
@XmlRootElement
@Table(name = "MESSAGE")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message extends NodeModel implements Serializable {

    private static final long serialVersionUID = -3622129367541880541L;

    @Id
    @GeneratedValue
    @Column(name = "ID")
    private Long id;

    @Column(name = "DATE_CREATED", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date dateCreated = new Date();

    @Lob
    @Column(name = "MESSAGE")
    private String message;

    /**
     * Lazy: the user set is read from the join table only when first accessed.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "USER_MESSAGE",
            joinColumns = @JoinColumn(name = "MESSAGE_ID"),
            inverseJoinColumns = @JoinColumn(name = "USER_ID"))
    @JsonIgnore
    private Set<User> users = new HashSet<User>(0);

    public Message() {
    }

    // Copies id, date and text; the copy has no users.
    public Message(Message other) {
        // A null argument throws NullPointerException.
        this.id = other.getId();
        // The same Date object is shared with the source, so changing it in place changes both.
        this.dateCreated = other.getDateCreated();
        this.message = other.getMessage();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }
}
