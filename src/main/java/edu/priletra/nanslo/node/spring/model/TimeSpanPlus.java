/*
 * Holds three optional dates and a flag. Dates never set stay null, and loggedIn starts false. In
 * JSON each date is written to the second with no zone in the text.
 */
package edu.priletra.nanslo.node.spring.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

/**
 * First logon, last logoff and last attempt of a user lab record, and whether the user is logged in.
 */
public class TimeSpanPlus implements Serializable {

    private static final long serialVersionUID = 3183412250207385227L;

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date start;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date end;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date attempt;
    private boolean loggedIn;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getAttempt() {
        return attempt;
    }

    public void setAttempt(Date attempt) {
        this.attempt = attempt;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
