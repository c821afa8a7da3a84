/*
 * Holds a user's directory attributes: login name, pseudonym, expiration, login-hours bytes and
 * group names. The constructor and setLoginHours copy the arrays they receive, while setGroups
 * stores its array as given and both getters return the stored arrays.
 */
package edu.priletra.nanslo.node.spring.security.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class LDAPUserInfo {

    private String loginUserName;
    private String pseudonym;
    /**
     * Jackson writes and reads the expiration with this pattern, which carries no zone, so the
     * mapper's configured time zone applies.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss")
    private Date expiration;
    private byte[] loginHours;
    private String[] groups;
    
    public LDAPUserInfo(){
        super();
    }
    
    public LDAPUserInfo(String loginUserName, String pseudonym, Date expiration, byte[] loginHours, String[] memberOf) {
        super();
        this.loginUserName = loginUserName;
        this.pseudonym = pseudonym;
        this.expiration = expiration;
        this.setLoginHours(loginHours);
        // A null memberOf leaves groups null. Otherwise a fresh array is filled, so later changes
        // to the caller's array do not reach this object.
        if(memberOf != null) {
            this.setGroups(new String[memberOf.length]);
            System.arraycopy(memberOf, 0, this.getGroups(), 0, memberOf.length);
        }
    }

    public String getLoginUserName() {
        return loginUserName;
    }
    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }
    public String getPseudonym() {
        return pseudonym;
    }
    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }
    public Date getExpiration() {
        return expiration;
    }
    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    } 

    public byte[] getLoginHours() {
        return loginHours;
    }
    public void setLoginHours(byte[] loginHours) {
        // A null value stays null. Otherwise the bytes are copied into a new array of the same
        // length.
        if(loginHours == null) {
            this.loginHours = null;
        } else {
            this.loginHours = new byte[loginHours.length];
            System.arraycopy(loginHours, 0, this.loginHours, 0, loginHours.length);
        }
    }
    
    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }
    
}
