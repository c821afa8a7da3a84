/*
 * A JPA entity, also mapped for XML and JSON, that holds a user's id, pseudonym and unique login
 * name, plus the inverse side of a many-to-many link to Message. Equality, hashing and the copy
 * constructor all leave the messages set out.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Entity
@XmlRootElement
@Table(name="USER", uniqueConstraints = @UniqueConstraint(columnNames="LOGIN_NAME"))
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends NodeModel implements Serializable{

    private static final long serialVersionUID = 1159229466844996679L;

    @Id
    @Column(name="ID")
    private Long id;

    @Column(name="PSEUDONYM", length=255, nullable=false)
    private String pseudonym;
    
    @Column(name="LOGIN_NAME", length=255, unique=true, nullable=false)
    private String loginName;
    
    /**
     * Message owns this link (mappedBy "users"), so changing only this set does not change the
     * join table. The set is lazy and excluded from JSON.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
    @JsonIgnore
    private Set<Message> messages = new HashSet<Message>(0);

    
    public User(String loginName, String pseudonym, Long id) {
        super();
        this.loginName = loginName;
        this.pseudonym = pseudonym;
        this.id = id;
    }

    // Convenience copy constructor
    public User(User other) {
        // Only the id, login name and pseudonym are copied. The copy gets its own empty messages
        // set from the field initializer, and other must be non-null.
        super();
        this.id = other.getId();
        this.loginName = other.getLoginName();
        this.pseudonym = other.getPseudonym();
    }

    // Default constructor for POJO etc.
    public User() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPseudonym() {
        return pseudonym;
    }

    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public Set<Message> getMessages() {
        return messages;
    }

    public void setMessages(Set<Message> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "User: "+ this.id +" loginName:"+this.loginName+" pseudonym:"+this.pseudonym;
    }

    @Override
    public boolean equals(Object other) {
        // Leaving out messages keeps comparison off the lazy collection. hashCode excludes the
        // same field, so equal users hash alike.
        return EqualsBuilder.reflectionEquals(this, other, Arrays.asList("messages"));
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, Arrays.asList("messages"));
    }

}
