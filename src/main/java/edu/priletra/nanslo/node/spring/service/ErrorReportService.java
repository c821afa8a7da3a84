/*
 * Error report service with the generic operations plus access to its ErrorReportDAO.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.ErrorReportDAO;
import edu.priletra.nanslo.node.spring.model.ErrorReport;

public interface ErrorReportService extends GenericService<ErrorReport> {

	ErrorReportDAO getDao();
}
