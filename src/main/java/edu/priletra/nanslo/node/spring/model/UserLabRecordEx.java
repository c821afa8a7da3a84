/*
 * A lab record that also carries a TimeSpanPlus, computed once when it is built from another
 * record. It shares that record's collections, session and user rather than copying them.
 * Computing the span sorts the shared event list in place.
 */
package edu.priletra.nanslo.node.spring.model;

public class UserLabRecordEx extends UserLabRecord {

    private static final long serialVersionUID = 2809496445012857796L;
    
    /**
     * This is a snapshot and is not recomputed when the events change later.
     */
    private TimeSpanPlus timespan;
    
    public UserLabRecordEx() {
        super();
    }
    
    public UserLabRecordEx(UserLabRecord r) {
        super();
        this.setAccessEvents(r.getAccessEvents());
        this.setCleanedUp(r.isCleanedUp());
        this.setComments(r.getComments());
        this.setId(r.getId());
        this.setLabSession(r.getLabSession());
        this.setUser(r.getUser());
        this.setTimespan(r.determineLoggedInTimes());
    }
    
    public TimeSpanPlus getTimespan() {
        return timespan;
    }

    public void setTimespan(TimeSpanPlus timespan) {
        this.timespan = timespan;
    }
}
