/*
 * Hibernate data access for user lab records. Every query is an HQL string built on the entity
 * name from componentClass() and run on getSession() from the generic base class. The overlap
 * finder matches a user's records whose session window meets a time range, and keeps the first
 * hit. The latest-before and latest-after finders run a max() query, then fetch the record at that
 * exact time. setLabCleanedUp is a bulk update. delete unlinks a record from its session, events
 * and user before removing it, and flushes around the removal.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateUserLabRecordDAO extends HibernateGenericDAO<UserLabRecord> implements UserLabRecordDAO {
    private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());

    @Override
    Class<UserLabRecord> componentClass() {
        return UserLabRecord.class;
    }

    @Override
    public UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime) {
        // Passing the same instant as both bounds reduces the overlap test to start <= loginTime <
        // end.
        return findRecordForUserOverlappingTime(loginName, loginTime, loginTime);
    }

    @Override
    public UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime, Date lastTime) {
        // Log on time should be somewhere after the scheduled start time
        UserLabRecord returnValue = null;
        // A record matches when its session starts no later than lastTime and ends after
        // loginTime. Example: a 10:00-12:00 session matches loginTime 09:30 with lastTime 10:15,
        // since 10:15 >= 10:00 and 09:30 < 12:00. With lastTime 09:59 it does not match.
        Query q = getSession().createQuery("from " + componentClass().getSimpleName() + " userLabRecord where "
                + "   (userLabRecord.user.loginName= :loginName) AND "
                + "(( :lastTime >= userLabRecord.labSession.scheduledLabStartTime AND "
                + ":loginTime  < userLabRecord.labSession.scheduledLabEndTime ))");
        q.setString("loginName", loginName);
        // setTimestamp binds both date and time of day, so the comparisons work on exact instants
        // rather than whole days.
        q.setTimestamp("loginTime", loginTime);
        q.setTimestamp("lastTime", lastTime);
        @SuppressWarnings("unchecked")
        List<UserLabRecord> results = q.list();
        // An empty result leaves null as the answer. The query has no ORDER BY, so which record
        // counts as first when several match is up to the database.
        if (results.size() > 0) {
            returnValue = results.get(0);
            if (results.size() > 1) {
                LOG.warn(String
                        .format("User %s is enrolled in %d labs overlapping %s. Picking first one (labsessionid=%d)",
                                loginName, results.size(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginTime),
                                returnValue.getLabSession().getId()));
            }
        }

        return returnValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<UserLabRecord> findUserLabRecords(Long userid, long labSessionId) {
        List<UserLabRecord> results = new ArrayList<UserLabRecord>();
        // Matches on the session's labSessionId property, and gives an empty list when nothing
        // matches.
        Query q = getSession().createQuery(
                "from " + componentClass().getSimpleName() + " r where "
                        + " (r.user.id = :userid) AND (r.labSession.labSessionId = :lsid)");
        q.setLong("userid", userid);
        q.setLong("lsid", labSessionId);
        results = q.list();
        return results;
    }

    @Override
    public UserLabRecord findLatestUserLabRecordAfterDate(Long userid, long labSessionId, Date date) {
        return findLatestUserLabRecordInRelationToDate(userid, labSessionId, date, true);
    }

    @Override
    public UserLabRecord findLatestUserLabRecordBeforeDate(Long userid, long labSessionId, Date date) {
        return findLatestUserLabRecordInRelationToDate(userid, labSessionId, date, false);
    }

    private UserLabRecord findLatestUserLabRecordInRelationToDate(Long userid, long labSessionId, Date date,
            boolean after) {
        // With after set, the method looks for the latest session starting strictly after date.
        // Otherwise it looks for the latest session ending strictly before date. A session
        // starting or ending exactly at date is excluded either way.
        String rel = after ? ">" : "<";
        String colname = after ? "scheduledLabStartTime" : "scheduledLabEndTime";
        Query q = getSession().createQuery(
                "select max(rr.labSession." + colname + ") from " + componentClass().getSimpleName() + " rr "
                        + "where (rr.user.id = :userid) " + "AND (rr.labSession.labSessionId = :lsid) "
                        + "and rr.labSession." + colname + " " + rel + " :date");
        q.setLong("userid", userid);
        q.setLong("lsid", labSessionId);
        q.setTimestamp("date", date);
        // max() over no matching rows yields null, which is how "no such record" is detected.
        Date result = (Date) q.uniqueResult();
        if (result == null) {
            return null;
        } else {
            // This second step fetches the record whose chosen column equals the maximum just
            // found, reusing the same user and session filters.
            q = getSession().createQuery(
                    "from " + componentClass().getSimpleName() + " rr where (rr.user.id = :userid) "
                            + "AND (rr.labSession.labSessionId = :lsid) AND rr.labSession." + colname + " = :date");
            q.setLong("userid", userid);
            q.setLong("lsid", labSessionId);
            q.setTimestamp("date", result);
            return (UserLabRecord) q.uniqueResult();
        }
    }

    @Override
    public void setLabCleanedUp(Long userid, Long id) {
        // This bulk HQL update runs directly in the database and sets the flag on every matching
        // row, filtered here by the session's id property. A count of zero is only logged.
        Query q = getSession().createQuery(
                "update " + componentClass().getSimpleName() + " r set r.cleanedUp = 1 "
                        + "where r.user.id = :userid AND r.labSession.id = :lsid");
        q.setLong("userid", userid);
        q.setLong("lsid", id);
        int numChanged = q.executeUpdate();
        if (numChanged == 0) {
            LOG.debug("no user lab records matching userid " + userid + " and (LAB_SESSION) id " + id);
        }

    }

    @Override
    public boolean hasLabsOnOrAfter(Long userId, Date time) {
        Query q = getSession().createQuery(
                "select count(*) from " + componentClass().getSimpleName() + " r where "
                        + " (r.user.id = :userid) AND (r.labSession.scheduledLabStartTime >= :date)");
        q.setLong("userid", userId);
        q.setTimestamp("date", time);
        // count(*) always returns one row, so rows is non-null here.
        Long rows = (Long) q.uniqueResult();
        return rows.intValue() > 0;
    }

    // Detaches the record from its lab session (deleting the session when no
    // records remain), its access events and its user, then deletes it.
    @Override
    public void delete(UserLabRecord ulr) {
        LabSession ls = ulr.getLabSession();
        if (ls != null) {
            // Removing the record from the session's collection first lets the emptiness check
            // below tell whether it was the session's last record.
            ls.getRecords().remove(ulr);
            if (ulr.getLabSession().getRecords().isEmpty()) {
                getSession().delete(ulr.getLabSession());
            }
        }
        ulr.setLabSession(null);
        if (ulr.getAccessEvents() != null && ulr.getAccessEvents().size() > 0) {
            ulr.getAccessEvents().clear();
        }
        ulr.setUser(null);
        // The first flush writes the cleared associations before the record is deleted. The second
        // flush pushes the delete out at once.
        getSession().flush();
        getSession().delete(ulr);
        getSession().flush();
    }

}
