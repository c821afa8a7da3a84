/*
 * Manages lab sessions and the comments on them and on their user records. findOrCreateLabSession
 * reuses a session matched by id, minute-rounded start and computer. Otherwise it creates one only
 * when nothing overlaps on that computer, and in either case it refuses a demo/non-demo mismatch.
 * updateFromGUI merges an edited copy into the stored session in a fixed order: drop comments
 * missing from the copy, then add new and update changed ones, then save and flush. Reporting
 * picks ended sessions not yet reported and can mark them, and removeIfEmpty deletes sessions
 * without user records.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.LabDataDAO;
import edu.priletra.nanslo.node.spring.dao.LabSessionDAO;
import edu.priletra.nanslo.node.spring.dao.UserLabRecordDAO;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.model.LabComment;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.LabSessionComment;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class LabSessionServiceImpl extends GenericServiceImpl<LabSession, LabSessionDAO> implements LabSessionService {

    private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());

    @Autowired
    private LabSessionDAO dao;

    @Autowired
    private UserLabRecordDAO userSessionDAO;


    @Autowired
    private LabDataDAO dataDAO;

    public LabSessionDAO getDao() {
        return dao;
    }

    public void setDao(LabSessionDAO dao) {
        this.dao = dao;
    }

    public UserLabRecordDAO getUserSessionDAO() {
        return userSessionDAO;
    }

    public void setUserSessionDAO(UserLabRecordDAO userSessionDAO) {
        this.userSessionDAO = userSessionDAO;
    }

    public LabDataDAO getDataDAO() {
        return dataDAO;
    }

    public void setDataDAO(LabDataDAO dataDAO) {
        this.dataDAO = dataDAO;
    }

    @Override
    public LabSessionDAO dao() {
        return getDao();
    }


    @Override
    public LabSession findOrCreateLabSession(long id, String adGroup, String labComputer, Date labStartTime, Date labEndTime, boolean demoRequest) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        // look for session that exists
        Date rd = DateUtils.round(labStartTime, Calendar.MINUTE);
        // DateUtils.round goes to the nearest minute, so 10:00:29 matches 10:00 and 10:00:30
        // matches 10:01, and start times a few seconds apart find the same session.
        LabSession session = dao.findByLabSessionIdTime(id, rd, labComputer);

        // if it does not exist, create a new one
        if (session == null) {

            // check if the new session overlaps with another session on the same lab computer
            List<LabSession> existingSessions = dao.findSessionsOverlappingLabComputerAndTimeWindow(labComputer, labStartTime, labEndTime);

            // The overlap check uses the exact, unrounded start and end times; the message lists
            // every overlapping session.
            if (existingSessions.size() != 0) {
                String existingSessionString = "\n";
                for (LabSession s : existingSessions) {
                    existingSessionString += "lab session id " + s.getLabSessionId() + " with adgroup " +
                            s.getAdGroup() + " from " + s.getScheduledLabStartTime() + " to " + s.getScheduledLabEndTime() + " \n";
                }
                throw new RuntimeException("Unable to create LabSession because LabView Computer " + labComputer + " already has " + existingSessions.size() +
                        " session(s) that overlap(s) this time frame (" + formatter.format(labStartTime) + " to " + formatter.format(labEndTime) + "):" +
                        existingSessionString);
            }

            // no conflicting Lab sessions, so make a new one!
            session = new LabSession();
            // A new session starts with an empty record set.
            session.setLabComputer(labComputer);
            session.setAdGroup(adGroup);
            session.setRecords(new HashSet<UserLabRecord>());
            session.setScheduledLabStartTime(labStartTime);
            session.setScheduledLabEndTime(labEndTime);
            session.setLabSessionId(id);
            session.setDemo(demoRequest);
            // The session returned by create replaces the local one.
            session = create(session);

        } else {

            // found existing, one now need to check is one might be a demo and the other is not
            if (session.isDemo() == null) { // upgrade support
                // A stored null demo flag is read as false and written back to the session.
                session.setDemo(false);
            }

            // Reuse is refused when the demo flags differ in either direction; matching flags
            // return the existing session unchanged, whatever the requested end time or group.
            if ((session.isDemo() && !demoRequest) || (!session.isDemo() && demoRequest)) {
                throw new RuntimeException("Unable to create " + (demoRequest ? "demo " : "") + "LabSession because LabView Computer " + labComputer + " already has a " + ((session.isDemo()) ? "demo " : "") +
                        "session for this time (" + formatter.format(labStartTime) + " to " + formatter.format(labEndTime) + ")");
            }
        }
        return session;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void updateFromGUI(LabSession existing, LabSession updated, String user) {

        // comments are more involved
        // remove the deleted comments from existing
        removeDeletedSessionComments(existing, updated);
        // Adds run only after the removal above. New comments have null ids, and the removal pass
        // drops any stored comment without a non-null id match, so it would drop them again if it
        // ran later. It also leaves only comments with ids, which the id comparison in
        // addOrUpdateLabSessionComments relies on.
        addOrUpdateLabSessionComments(existing, updated, user);

        // update user comments
        for (UserLabRecord updatedUserRec : updated.getRecords()) {
            // Records are matched by id. Updated records with no match are ignored, and stored
            // records with no match are left as they are; every updated record id must be
            // non-null.
            for (UserLabRecord existingUserRec : existing.getRecords()) {
                // if record IDs match, they are for the same user
                if (updatedUserRec.getId().equals(existingUserRec.getId())) {
                    removeDeletedUserComments(updatedUserRec, existingUserRec);
                    addOrUpdateUserComments(user, updatedUserRec, existingUserRec);
                }
            }
        }


        // now save the object back to the DB
        getDao().saveOrUpdate(existing);
        // The flush writes the merged session inside this transaction, which rolls back on any
        // Exception.
        getDao().flush();

    }

    /**
     * Merges one user record's comment edits. Example: stored id 5 "old", and updated id 5 "new"
     * plus one comment with no id. Comment 5 gets the new text, the user and the current time, and
     * the id-less comment is stamped and appended. A comment whose text did not change keeps its
     * earlier technician and time.
     */
    public void addOrUpdateUserComments(String user, UserLabRecord updatedUserRec, UserLabRecord existingUserRec) {
        // add new comments and update existing ones whose text changed
        ArrayList<LabComment> adds = new ArrayList<>();
        for (LabComment c1 : updatedUserRec.getComments()) {
            // if comment has no id, it is a new comment
            if (c1.getId() == null) {
                c1.setLabTechnician(user);
                c1.setTime(new Date());
                c1.setParent(existingUserRec);
                // New comments are gathered and appended after the loop, so the stored collection
                // does not grow while it is being scanned for id matches.
                adds.add(c1);
                continue;
            } else {
                for (LabComment c : existingUserRec.getComments()) {
                    if (c1.getId().equals(c.getId())) {
                        // Stored comment text must not be null, or the comparison throws.
                        if (!c.getComment().equals(c1.getComment())) {
                            c.setComment(c1.getComment());
                            c.setLabTechnician(user);
                            c.setTime(new Date());
                        }
                    }
                }
            }
        }
        if (adds.size() > 0) {
            existingUserRec.getComments().addAll(adds);
        }
    }

    /**
     * Same merge as addOrUpdateUserComments, applied to the session's own comments, with new ones
     * parented to the stored session.
     */
    public void addOrUpdateLabSessionComments(LabSession existing, LabSession updated, String user) {

        // add new comments and update existing ones whose text changed
        ArrayList<LabSessionComment> adds = new ArrayList<LabSessionComment>();
        for (LabSessionComment c1 : updated.getComments()) {
            // if comment has no id, it is a new comment
            if (c1.getId() == null) {
                c1.setLabTechnician(user);
                c1.setTime(new Date());
                c1.setParent(existing);
                adds.add(c1);
                continue;
            } else {
                for (LabSessionComment c : existing.getComments()) {
                    if (c.getId().equals(c1.getId())) {
                        if (!c.getComment().equals(c1.getComment())) {
                            c.setComment(c1.getComment());
                            c.setLabTechnician(user);
                            c.setTime(new Date());
                        }
                    }
                }
            }
        }
        if (adds.size() > 0) {
            existing.getComments().addAll(adds);
        }
    }

    /**
     * Removes from the stored record every comment whose id is not among the updated comments'
     * non-null ids, including any stored comment with no id. Example: stored ids 1, 2, 3 and
     * updated ids 1, 3 plus a new one leave 1 and 3.
     */
    public void removeDeletedUserComments(UserLabRecord updatedUserRec, UserLabRecord existingUserRec) {
        ArrayList<LabComment> removes = new ArrayList<>();

        // compare the old comments and the updated comments
        for (LabComment old : existingUserRec.getComments()) {
            boolean found = false;
            for (LabComment c : updatedUserRec.getComments()) {
                if (c.getId() != null && (c.getId().equals(old.getId()))) {
                    found = true;
                    break;
                }
            }
            if (!found) { // old comment does not belongs because id does not match anything
                removes.add(old);
            }
        }

        if (!removes.isEmpty()) {
            // Removal is done after the scan rather than while iterating that same collection.
            existingUserRec.getComments().removeAll(removes);
        }
    }

    /**
     * Same rule as removeDeletedUserComments, applied to the session's own comments.
     */
    public void removeDeletedSessionComments(LabSession existing, LabSession updated) {
        ArrayList<LabSessionComment> removes = new ArrayList<LabSessionComment>();

        // compare the old comments and the updated comments
        for (LabSessionComment c : existing.getComments()) {
            boolean found = false;
            for (LabSessionComment uc : updated.getComments()) {
                if (uc.getId() != null && (uc.getId().equals(c.getId()))) {
                    found = true;
                    break;
                }
            }
            if (!found) { //does not belongs because id does not match anything
                removes.add(c);
            }
        }

        if (!removes.isEmpty()) {
            existing.getComments().removeAll(removes);
        }
    }

    @Override
    public Collection<LabSession> findLabSessionsForDateRange(Date scheduledLabStartTime, Date scheduledLabEndTime) {
        return getDao().findSessionsForTimeWindow(scheduledLabStartTime, scheduledLabEndTime);
    }

    @Override
    public int delete(long id) {
        return getDao().delete(id);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = FailedMessageException.class, noRollbackFor = RuntimeException.class)
    public List<LabSession> findLabSessionsForReporting(boolean resend, Date rptStartTime, Date rptEndTime, boolean marksent) {

        // Missing bounds default to the epoch and the current time, so null and null cover all
        // sessions up to now.
        Date startTime = new Date(0);
        Date endTime = new Date();

        if (rptStartTime != null) {
            startTime = rptStartTime;
        }
        if (rptEndTime != null) {
            endTime = rptEndTime;
        }

        Date now = new Date();
        List<LabSession> result = new ArrayList<>();

        try {
            Collection<LabSession> recs = findLabSessionsForDateRange(startTime, endTime);
            for (LabSession ls : recs) {
                // A session qualifies only once its scheduled end has passed; resend true also
                // returns sessions already reported.
                if (ls.getScheduledLabEndTime().before(now) && (!ls.isReported() || resend)) {
                    if (marksent) {
                        // The flag is set on each returned session, so the next call with resend
                        // false skips it.
                        ls.setReported(true);
                    }
                    result.add(ls);
                }
            }

            return result;

        } catch (Throwable t) {
            // Any failure, Errors included, becomes a FailedMessageException carrying the stack
            // trace text, a type the annotation lists for rollback.
            throw new FailedMessageException(new NodeResponseMessage(StatusType.ERROR, "" + StackHelper.stackAsString(t)));
        }
    }

    @Override
    public void removeIfEmpty(Long id) {

        // Nothing happens when no session is found or when it still has user records.
        LabSession ls = findById(id);

        if (ls != null && ls.getRecords().isEmpty()) {
            LOG.debug(String.format("Removing empty lab session with id %d from labsessionid %d", id, ls.getLabSessionId()));

            // remove the comments referencing this lab session before deleting it
            ls.getComments().clear();
            // The cleared comments are saved before the delete, and the flush pushes both to the
            // database before the method returns.
            update(ls);
            delete(id);
            getDao().flush();
            LOG.debug("removed");
        }
    }
}
