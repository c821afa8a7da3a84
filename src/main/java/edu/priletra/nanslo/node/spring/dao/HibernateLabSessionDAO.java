/*
 * Finds lab sessions in several ways: by lab computer and time window, by user, by time window
 * alone, and by session id together with start time and computer. The window queries share one
 * overlap test. A session matches when the requested range starts inside it, ends inside it, or
 * encloses it. For example, a session from 10:00 to 12:00 matches 11:30–13:00 but not 12:00–13:00.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateLabSessionDAO extends HibernateGenericDAO<LabSession> implements LabSessionDAO {

	private static Logger LOG = Logger.getLogger(StackHelper.callerClass());
	
    @Override
    Class<LabSession> componentClass() {
        return LabSession.class;
    }

	@Override
	public List<LabSession> findSessionsOverlappingLabComputerAndTimeWindow(String computer, Date startTime, Date endTime) {
		List<LabSession> returnValue = new ArrayList<LabSession>();
		
		// Uses the same overlap test, limited to sessions on one lab computer; an empty list means
		// no session on that computer overlaps the window.
		Query q = getSession().createQuery(
				"from " + componentClass().getSimpleName() + " labSession where "
						+ "   (labSession.labComputer = :computer) AND "
						+ "(( :startTime >= labSession.scheduledLabStartTime AND "
						+ ":startTime  < labSession.scheduledLabEndTime ) OR"
						+ " ( :endTime > labSession.scheduledLabStartTime AND "
						+ ":endTime  <= labSession.scheduledLabEndTime) OR"
						+ " ( :startTime < labSession.scheduledLabStartTime AND "
						+ ":endTime >= labSession.scheduledLabEndTime))");
		
		q.setString("computer", computer);
		q.setTimestamp("startTime", startTime);
		q.setTimestamp("endTime", endTime);
		
		returnValue = q.list();		

		return returnValue;
	}

	@Override
	public List<LabSession> findSessionsForUser(long id) {
		// Reaches sessions through the user's lab records, so a session appears once for each
		// record that links it to the user.
		Query q = getSession().createQuery(
				"select r.labSession from UserLabRecord r  where r.user.id = :userid");
		q.setParameter("userid", id);
		return q.list();
	}
	
	@Override
	public List<LabSession> findSessionsForTimeWindow(Date scheduledLabStartTime, Date scheduledLabEndTime) {
		List<LabSession> returnValue = new ArrayList<LabSession>();		
		// Ordered by start time and then AD group, so sessions starting together are grouped
		// consistently.
		Query q = getSession().createQuery(
				"from " + componentClass().getSimpleName() + " labSession where "
						+ "(( :startTime >= labSession.scheduledLabStartTime AND "
						+ ":startTime  < labSession.scheduledLabEndTime ) OR"
						+ " ( :endTime > labSession.scheduledLabStartTime AND "
						+ ":endTime  <= labSession.scheduledLabEndTime) OR"
						+ " ( :startTime < labSession.scheduledLabStartTime AND "
						+ ":endTime >= labSession.scheduledLabEndTime)) "
						+ "order by labSession.scheduledLabStartTime, labSession.adGroup");
		q.setTimestamp("startTime", scheduledLabStartTime);
		q.setTimestamp("endTime", scheduledLabEndTime);
		returnValue = q.list();
		return returnValue;
	}

	@Override
	public LabSession findByLabSessionIdTime(long labSessionId, Date labStartTime, String labComputer) {
		// Exact match on all three values; uniqueResult returns null when nothing matches and
		// throws if more than one session does.
		Query q = getSession().createQuery(
				"from "+componentClass().getSimpleName()+" l where " +
				" l.scheduledLabStartTime = :start and l.labSessionId = :labSessionId and l.labComputer = :labComputer");
		q.setTimestamp("start", labStartTime);
		q.setLong("labSessionId", labSessionId);
		q.setString("labComputer", labComputer);
		return (LabSession)q.uniqueResult();
	}

}
