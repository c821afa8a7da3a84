/*
 * Exposes error reports as JSON under /errorreport. REST endpoints for listing, fetching,
 * creating, updating and deleting delegate to the injected ErrorReportService. A SmartGWT endpoint
 * answers grid fetches by time range by querying the service's DAO directly. The class-level
 * REQUIRES_NEW setting gives each public method its own new transaction, and the write methods
 * also roll back on checked exceptions.
 */
package edu.priletra.nanslo.node.spring.controller.crud;

import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.CRUDResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.DSResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.MapDSRequest;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.QuerySuccessfulResponse;
import edu.priletra.nanslo.node.spring.model.ErrorReport;
import edu.priletra.nanslo.node.spring.service.ErrorReportService;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring MVC mediator between HTTP requests and the service layer.
 */
@Controller
@RequestMapping(value = "/errorreport", produces = "application/json")
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class ErrorReportController {
    private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());
	@Autowired
	@Qualifier("errorReportServiceImpl")
	ErrorReportService errorReportService;

	ErrorReportService getService() {
		return errorReportService;
	}

	/**
	 * Lets a service other than the autowired one be set; the REST endpoints read it through
	 * getService, and smartGWT reads the field directly.
	 */
	public void setService(ErrorReportService service) {
		this.errorReportService = service;
	}

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public Collection<ErrorReport> findAll() {
		return getService().findAll();
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.GET)
	@ResponseBody
	public ErrorReport find(@PathVariable("id") long id) {
		return getService().findById(id);
	}

	@RequestMapping(value = "/smartgwt", method = RequestMethod.POST)
	@ResponseBody
	public DSResponse smartGWT(@RequestBody MapDSRequest request, 
			@RequestHeader(value = "Authorization", defaultValue = "") String auth) throws Exception {
		CRUDResponse result = null;
		
		// The switch is on the operation type string, so a null operation type throws
		// NullPointerException here.
		switch(request.getOperationType()) {
		case "fetch":
			Map<String,Object> o = request.getData();
			Collection<ErrorReport> recs = null;
			// Both startTime and endTime must be present. Otherwise an empty list is returned
			// rather than all reports, so a grid with no range shows nothing.
			if (o != null && o.get("startTime") != null && o.get("endTime") != null) {
				// Values must follow year-month-day, 'T', then hours, minutes and seconds, and are
				// read in the server's default time zone. Parsing stops after the seconds, so
				// trailing text is ignored, while a malformed value throws ParseException out of
				// the method.
				DateFormat indf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date start = indf.parse((String) o.get("startTime"));
				Date end = indf.parse((String) o.get("endTime"));
				// The result's size is logged right away, so this assumes the DAO never returns
				// null.
				recs = errorReportService.getDao().findByTimeRange(start, end);
				LOG.debug("fetch from GUI found "+recs.size()+" records");
			} else {
				recs = new ArrayList<ErrorReport>();
				LOG.debug("No criteria input from GUI, returning empty list");
			}
			// The records are copied into an array and wrapped first in a successful query
			// response, then in the DSResponse envelope that is serialized to JSON.
			result = new QuerySuccessfulResponse(convertForGUI(recs));
			return new DSResponse(result);
		// Every other operation, including add, update and remove, fails with an exception naming
		// the operation.
		case "update":
		case "remove":
		case "add":
		default:
			throw new Exception(request.getOperationType()+" NOT SUPPORTED");
		}
	}
	
	/**
	 * Copies records in iteration order into an exact-size array; an empty collection gives an
	 * empty array.
	 */
	protected ErrorReport[] convertForGUI(Collection<ErrorReport> recs) {
		ErrorReport[] arr = new ErrorReport[recs.size()];
		int recno = 0;
		for (ErrorReport r : recs) {
			arr[recno++] = r;
		}
		return arr;
	}

	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	@ResponseBody
	public void delete(@PathVariable("id") long id) throws Exception {
		getService().delete(id);
	}

	@RequestMapping(method = RequestMethod.POST)
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	@ResponseBody
	public ErrorReport create(@RequestBody ErrorReport obj) throws Exception {
		return getService().create(obj);
	}

	@RequestMapping(method = RequestMethod.PUT)
	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
	@ResponseBody
	public void update(@RequestBody ErrorReport obj) throws Exception {
		getService().update(obj);
	}
}
