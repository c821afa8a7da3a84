/*
 * Stores and serves lab data files by tying each one to a lab session found through a time window.
 * Saving looks back pastMinutesToCheckLabview minutes for a session overlapping the lab computer.
 * Reading and emailing look for the user's record at the given time, then in the
 * pastMinutesToCheckUser minutes before it. sendEmail passes on only files whose parent is that
 * user's session, then hands them to LabMailer, and the plain create method is blocked so saves go
 * through saveLabData.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.LabDataDAO;
import edu.priletra.nanslo.node.spring.dao.LabSessionDAO;
import edu.priletra.nanslo.node.spring.dao.UserLabRecordDAO;
import edu.priletra.nanslo.node.spring.message.GeneralResponseMessage;
import edu.priletra.nanslo.node.spring.model.LabDataFile;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class LabDataFileServiceImpl extends GenericServiceImpl<LabDataFile, LabDataDAO> implements LabDataFileService {
    private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());

    /**
     * Minutes before the save time searched for a session on the computer; 60 means a save at
     * 11:00 looks at sessions overlapping 10:00 to 11:00.
     */
    private int pastMinutesToCheckLabview = 60;
    /**
     * Minutes before the given time searched for the user's lab record when none overlaps that
     * exact time.
     */
    private int pastMinutesToCheckUser = 60;

    @Autowired
    LabDataDAO dataDAO;

    @Autowired
    UserLabRecordDAO userSessionDAO;

    @Autowired
    LabSessionDAO labSessionDAO;

    @Autowired
    LabMailer mailer;

    @Override
    public LabDataDAO dao() {
        return dataDAO;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = FailedMessageException.class, noRollbackFor = RuntimeException.class)
    public LabDataFile saveLabData(String computerName, String dataLabel, String contentType, byte[] content, long nowDate) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        LabDataFile file = null;

        LabSession session = findDataSessionForComputer(computerName, nowDate);

        // With no session the error is logged and null is returned rather than thrown, so callers
        // must check for null.
        if (session == null) {
            LOG.error("Unable to find session to save data to");
        } else {
            try {
                file = new LabDataFile();
                file.setParent(session);
                file.setDataName(dataLabel);
                file.setData(content);
                file.setContentType(contentType);
                // The DAO's return value replaces the local object, so the id and parent logged
                // below come from what the DAO gave back.
                file = getDataDAO().createLabDataFile(file);
                LabSession s = file.getParent();
                LOG.info("Saved lab data with id "+file.getId()+" in lab session "+s.getLabSessionId()+" from "+ formatter.format(s.getScheduledLabStartTime())+" to " + formatter.format(s.getScheduledLabEndTime()));

            } catch (Exception e) {
                LOG.error("Error saving lab data", e);
                // Any failure is logged and rethrown as a RuntimeException, a type the annotation
                // lists as no-rollback.
                throw new RuntimeException("Unable to save lab data:", e);
            }
        }

        return file;
    }

    @Override
    public LabDataFile create(LabDataFile instance) {
        // Blocked so no data file can be stored without the session lookup done in saveLabData.
        throw new RuntimeException("call the saveLabData method instead!");
    }


    /**
     * Returns the last session in the DAO's list for the window ending at nowDate, or null when
     * the list is empty.
     */
    private LabSession findDataSessionForComputer(String computerName, long nowDate) {

        // open up a time window
        Date windowStart = new Date(nowDate - pastMinutesToCheckLabview*60*1000);
        Date windowEnd = new Date(nowDate);

        // The window start is minutes*60*1000 milliseconds back, so 60 minutes puts it 3,600,000
        // ms before nowDate.
        List<LabSession> sessions = getLabSessionDAO().findSessionsOverlappingLabComputerAndTimeWindow(computerName, windowStart, windowEnd);

        // use the last session found in the window
        if (sessions.size() > 0) {
            return sessions.get(sessions.size()-1);
        } else {
            return null;
        }
    }


    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = FailedMessageException.class, noRollbackFor = RuntimeException.class)
    public int deleteLabData(Long beforeDate) {
        // beforeDate is unboxed into a Date, so it must not be null; the DAO's result is returned
        // as is.
        return getDataDAO().deleteLabDataFiles(new Date(beforeDate));
    }

    @Override
    public List<LabDataFile> findLabDataForUsername(String  username, long timeNow, boolean includeData) {

        // The session comes from the user's lab record, not from any computer name.
        LabSession ls = lookupLabSessionForUser(username, timeNow);

        if (ls != null) {
            return getDataDAO().findLabDataForLabSession(ls.getId(), includeData);
        } else {
            // Null, not an empty list, means the user had no lab record now or within the
            // look-back window.
            return null;
        }
    }

    /**
     * Checks the exact time first, then the pastMinutesToCheckUser before it. At 11:00 with
     * 60 minutes it checks 11:00 and then any lab that ran from 10:00 to 11:00.
     */
    protected LabSession lookupLabSessionForUser(String username, long time) {
        LabSession result = null;

        UserLabRecord userrecord = getUserSessionDAO().findRecordForUserOverlappingTime(username, new Date(time));

        if (userrecord == null) {
            // maybe there is no lab right now, go back pastMinutesToCheckUser minutes
            userrecord = getUserSessionDAO().findRecordForUserOverlappingTime(username, new Date(time-(pastMinutesToCheckUser*60*1000)), new Date(time));
        }

        if (userrecord != null) {
            // we never look farther back than "pastMinutesToCheckUser" minutes
            result = userrecord.getLabSession();
        }
        return result;
    }


    @Override
    public GeneralResponseMessage sendEmail(final String username, List<Long> ids, List<String> emailAddresses, final String subject, final String body) {

        GeneralResponseMessage result = new GeneralResponseMessage();
        // Starts as a failure so both early returns below report that nothing was sent.
        result.setStatus(false);
        result.setStatusString("No data or addresses to send to");


        if (emailAddresses == null || emailAddresses.isEmpty() || ids == null || ids.isEmpty()) {
            return result;
        }

        // Uses the current clock, so only a user with a lab overlapping now or the last
        // pastMinutesToCheckUser minutes may send.
        LabSession session = lookupLabSessionForUser(username, System.currentTimeMillis());

        // the user must have had a lab within the past pastMinutesToCheckUser minutes
        if (session == null) {
                throw new RuntimeException("User is not allowed to send email. No labs in the past " + pastMinutesToCheckUser + " minutes");
        }


        List<LabDataFile> files = new ArrayList<LabDataFile>();
        // Ids that match no file, or files from another session, are dropped without error; a
        // repeated id is looked up and attached again.
        for (Long fileId : ids) {
            LabDataFile file = dataDAO.findById(fileId);
            // only data recorded in the user's own lab session can be sent
            if (file != null && file.getParent() != null && Objects.equals(session.getId(), file.getParent().getId())) {
                files.add(file);
            }
        }

        // If every id was dropped, the same no-data failure is returned without calling the
        // mailer.
        if (files.isEmpty()) {
            return result;
        }

        // A null subject or body each default to "Your lab data".
        result = mailer.sendLabData(subject == null ? "Your lab data" : subject, body == null ? "Your lab data" : body, emailAddresses, files);

        return result;
    }

    /* GETTERS AND SETTERS
     ---------------------------------------------------------------------------------------- */
    public LabDataDAO getDataDAO() {
        return dataDAO;
    }

    public void setDataDAO(LabDataDAO dataDAO) {
        this.dataDAO = dataDAO;
    }

    public LabSessionDAO getLabSessionDAO() {
        return labSessionDAO;
    }

    public void setLabSessionDAO(LabSessionDAO labSessionDAO) {
        this.labSessionDAO = labSessionDAO;
    }

    public UserLabRecordDAO getUserSessionDAO() {
        return userSessionDAO;
    }

    public void setUserSessionDAO(UserLabRecordDAO userSessionDAO) {
        this.userSessionDAO = userSessionDAO;
    }

    public int getPastMinutesToCheckLabview() {
        return pastMinutesToCheckLabview;
    }

    public void setPastMinutesToCheckLabview(int pastMinutesToCheckLabview) {
        this.pastMinutesToCheckLabview = pastMinutesToCheckLabview;
    }

    public int getPastMinutesToCheckUser() {
        return pastMinutesToCheckUser;
    }

    public void setPastMinutesToCheckUser(int pastMinutesToCheckUser) {
        this.pastMinutesToCheckUser = pastMinutesToCheckUser;
    }
}
