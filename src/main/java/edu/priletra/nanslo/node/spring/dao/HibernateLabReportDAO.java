/*
 * Builds report rows from comments whose lab session window overlaps a requested time range, both
 * for whole sessions and for each user's lab record. Each query constructs its result objects
 * directly in HQL from every matching comment. Unless resend is true, sessions already marked as
 * reported are skipped.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.message.LabReportQueryResult;
import edu.priletra.nanslo.node.spring.message.UserLabReportQueryResult;
import edu.priletra.nanslo.node.spring.model.LabComment;
import edu.priletra.nanslo.node.spring.model.LabSessionComment;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateLabReportDAO extends HibernateGenericDAO<LabComment>
		implements LabReportDAO {

	@Override
	Class<LabComment> componentClass() {
		return LabComment.class;
	}

	@Override
	public List<LabReportQueryResult>  findLabReports(Date startTime, Date endTime, boolean resend) {		
		// resend drops the reported filter, so sessions already reported are returned again.
		String sentClause = resend ? "" : "AND lc.parent.reported = false ";
		// Queries LabSessionComment rather than this DAO's LabComment class. The three OR clauses
		// match a range that starts inside the window, ends inside it, or encloses it. For a
		// window of 10:00 to 12:00, the ranges 11:00–13:00, 09:00–11:00 and 09:00–13:00 each
		// match. The range 12:00–13:00 does not match, because the window's end is exclusive.
		Query q = getSession().createQuery(
				"select new "
						+ LabReportQueryResult.class.getCanonicalName() + "(lc) "
						+ "from "
						+ LabSessionComment.class.getSimpleName()
						+ " lc where "
						+ "(( :startTime >= lc.parent.scheduledLabStartTime AND "
						+ ":startTime  < lc.parent.scheduledLabEndTime ) OR"
						+ " ( :endTime > lc.parent.scheduledLabStartTime AND "
						+ ":endTime  <= lc.parent.scheduledLabEndTime) OR"
						+ " ( :startTime < lc.parent.scheduledLabStartTime AND "
						+ ":endTime >= lc.parent.scheduledLabEndTime)) "
						+ sentClause + "order by lc.parent.scheduledLabStartTime, lc.time");
		q.setTimestamp("startTime", startTime);
		q.setTimestamp("endTime", endTime);
		
		List<LabReportQueryResult> result = q.list();
		return result;
	}
	

	@Override
	public List<UserLabReportQueryResult>  findUserLabReports(Date startTime, Date endTime, boolean resend) {		
		// Here both the window and the reported flag are reached through the comment's user lab
		// record to its lab session.
		String sentClause = resend ? "" : "AND lc.parent.labSession.reported = false ";
		// Sorting by session start, then login name, then comment time keeps each user's comments
		// together within a session.
		Query q = getSession().createQuery(
				"select new "
						+ UserLabReportQueryResult.class.getCanonicalName() + "(lc) "
						+ "from "
						+ componentClass().getSimpleName()
						+ " lc where "
						+ "(( :startTime >= lc.parent.labSession.scheduledLabStartTime AND "
						+ ":startTime  < lc.parent.labSession.scheduledLabEndTime ) OR"
						+ " ( :endTime > lc.parent.labSession.scheduledLabStartTime AND "
						+ ":endTime  <= lc.parent.labSession.scheduledLabEndTime) OR"
						+ " ( :startTime < lc.parent.labSession.scheduledLabStartTime AND "
						+ ":endTime >= lc.parent.labSession.scheduledLabEndTime)) "
						+ sentClause + "order by lc.parent.labSession.scheduledLabStartTime, lc.parent.user.loginName, lc.time");
		q.setTimestamp("startTime", startTime);
		q.setTimestamp("endTime", endTime);
		
		List<UserLabReportQueryResult> result = q.list();
		return result;
	}
	
}
