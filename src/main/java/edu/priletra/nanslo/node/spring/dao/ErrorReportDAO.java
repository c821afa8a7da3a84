/*
 * Extends the generic DAO contract with a lookup of error reports created within a time range.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.ErrorReport;

import java.util.Date;
import java.util.List;

public interface ErrorReportDAO extends GenericDAO<ErrorReport> {
	
	public List<ErrorReport> findByTimeRange(Date start, Date end);
}
