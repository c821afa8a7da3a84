/*
 * Gives error reports the generic find, create, update and delete operations by handing
 * GenericServiceImpl the injected ErrorReportDAO through dao().
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.ErrorReportDAO;
import edu.priletra.nanslo.node.spring.model.ErrorReport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ErrorReportServiceImpl extends GenericServiceImpl<ErrorReport, ErrorReportDAO> implements ErrorReportService {

	@Autowired
	private ErrorReportDAO dao;

	public ErrorReportDAO getDao() {
		return dao;
	}

	public void setDao(ErrorReportDAO dao) {
		this.dao = dao;
	}

	/**
	 * Goes through getDao, so a DAO installed with setDao is the one the inherited operations use.
	 */
	@Override
	public ErrorReportDAO dao() {
		return getDao();
	}
}
