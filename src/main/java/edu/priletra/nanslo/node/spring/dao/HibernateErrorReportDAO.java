/*
 * Hibernate DAO for error reports that names ErrorReport as its entity class and adds a query by
 * creation time.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.ErrorReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateErrorReportDAO extends HibernateGenericDAO<ErrorReport>
		implements ErrorReportDAO {

	@Override
	Class<ErrorReport> componentClass() {
		return ErrorReport.class;
	}

	@Override
	public List<ErrorReport> findByTimeRange(Date start, Date end) {
		List<ErrorReport> results = new ArrayList<ErrorReport>();
		// BETWEEN is inclusive at both ends, so a report created exactly at start or at end is
		// returned.
		Query q = getSession().createQuery("from "+componentClass().getSimpleName()+" r where (r.dateCreated BETWEEN :start AND :end)");
		q.setTimestamp("start", start);
		q.setTimestamp("end", end);
		results = q.list();

		return results;
	}
}
