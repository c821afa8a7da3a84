package edu.priletra.nanslo.node.spring.model;

import java.util.Date;

/**
 * Describes one change to lab group membership. Which fields are filled depends on the constructor
 * used, and the constructor also fixes the ActionType.
 */
public class ActiveDirectoryAction {
    private String labAdGroup; //The name of an active directory user group.
    private String loginPassword;
    private Date labStartTime;
    private Date labEndTime;
    private ActionType type;
    private User user;
    private UserLabRecord userLabRecord;
    /**
     * Starts as true and neither constructor changes it, so only setRemove can clear it.
     */
    private boolean remove = true;

    //Create a task to add the user to the lab ad group at the start of the lab, and remove at the end.
    public ActiveDirectoryAction(User user, String labAdGroup, String loginPassword, Date labStartTime, Date labEndTime){
        this.setUser(user);
        this.labAdGroup = labAdGroup;
        this.loginPassword = loginPassword;
        this.labStartTime = labStartTime;
        this.labEndTime = labEndTime;
        this.type = ActionType.ADD;
    }

    //Create a task to remove a user from the active directory group for that lab.
    public ActiveDirectoryAction(UserLabRecord ulr)
    {
        // Keeps a new UserLabRecord built from ulr, not ulr itself.
        this.setUserLabRecord(new UserLabRecord(ulr));
        // ulr must have a lab session. That session's group is the group the user is removed from.
        // User, password and times stay null for CLEANUP.
        this.setLabAdGroup(ulr.getLabSession().getAdGroup());
        this.type = ActionType.CLEANUP;
    }

    public String getLabAdGroup() {
        return labAdGroup;
    }

    public void setLabAdGroup(String labAdGroup) {
        this.labAdGroup = labAdGroup;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public Date getLabStartTime() {
        return labStartTime;
    }

    public void setLabStartTime(Date labStartTime) {
        this.labStartTime = labStartTime;
    }

    public Date getLabEndTime() {
        return labEndTime;
    }

    public void setLabEndTime(Date labEndTime) {
        this.labEndTime = labEndTime;
    }

    public ActionType getType() {
        return type;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public UserLabRecord getUserLabRecord() {
        return userLabRecord;
    }

    public void setUserLabRecord(UserLabRecord userLabRecord) {
        this.userLabRecord = userLabRecord;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }
}
