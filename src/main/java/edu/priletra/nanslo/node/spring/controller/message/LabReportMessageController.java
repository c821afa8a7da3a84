/*
 * Serves lab usage reports over two endpoints. The POST handler gathers lab-level and user-level
 * report rows from the DAO for a time window, adds rows for uncommented user records of the
 * matching sessions, then merges commented lab rows into the user list through combineResults. The
 * GET handler fetches every session in a window without marking anything sent and returns the
 * concatenated printed reports.
 */
package edu.priletra.nanslo.node.spring.controller.message;

import edu.priletra.nanslo.node.spring.dao.LabReportDAO;
import edu.priletra.nanslo.node.spring.message.LabReportQueryResult;
import edu.priletra.nanslo.node.spring.message.LabSessionReport;
import edu.priletra.nanslo.node.spring.message.NodeReportMessage;
import edu.priletra.nanslo.node.spring.message.NodeReportResponseMessage;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.message.UserLabReportQueryResult;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;
import edu.priletra.nanslo.node.spring.service.LabSessionService;
import edu.priletra.nanslo.node.utils.JSONLogUtil;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller @RequestMapping(value="/labreport", produces = "application/json")
public class LabReportMessageController {

    private static Logger LOG = Logger.getLogger(StackHelper.callerClass());

    @Autowired
    LabSessionService lss;

    @Autowired
    LabReportDAO labReportDAO;






    @RequestMapping(method=RequestMethod.POST)
    @Transactional
    public @ResponseBody NodeResponseMessage labreport(@RequestBody NodeReportMessage message) throws Exception  {
        NodeResponseMessage nar = null;
        try {

            LOG.debug(String.format("Received report request from %s to %s (resend=%b)", message.getStartTime(), message.getEndTime(), message.isResend()));

            NodeReportResponseMessage out = new NodeReportResponseMessage();

            // Both DAO lists use the same window and resend flag; the user list must be mutable
            // because later steps append to it.
            List<LabReportQueryResult> labReports = getLabReportDAO().findLabReports(message.getStartTime(), message.getEndTime(), message.isResend());
            List<UserLabReportQueryResult> userLabReports = getLabReportDAO().findUserLabReports(message.getStartTime(), message.getEndTime(), message.isResend());

            // Sessions are marked as sent only on a first send: markSent is the negation of the
            // resend flag, so a resend leaves their state alone.
            List<LabSession> labsessions = lss.findLabSessionsForReporting(message.isResend(), message.getStartTime(), message.getEndTime(), !message.isResend());
            for (LabSession ls : labsessions) {
                for (UserLabRecord ulr : ls.getRecords()) {
                    // Records that already have comments are left out here; a record is added when
                    // its comment list is null or empty.
                    if (ulr.getComments() != null && ulr.getComments().size() != 0){
                        continue;
                    }
                    userLabReports.add( new UserLabReportQueryResult(ulr));
                }
            }
            // Only the user report list is returned; lab report rows reach the reply just through
            // the merged entries combineResults appends.
            combineResults(labReports, userLabReports);

            out.setUserLabReports(userLabReports);
            out.setStatus(StatusType.OK);
            out.setDetails("Successfully pulled reports");
            nar = out;
        } catch (FailedMessageException ex) {
            LOG.debug("Failed to process report message: " + ex.getNodeResponseMessage().getDetails());
            nar = ex.getNodeResponseMessage();
        }
        JSONLogUtil.writeRequestResponse(message, nar);
        return nar;
    }

    /**
     * Appends one merged entry per distinct lab session id, lab start time and adGroup for each
     * pair of user row and commented lab row that agree on all three. When several pairs share a
     * key the last one replaces the others, so two user rows for session 7 with the same start and
     * adGroup add a single entry. The original user rows stay in the list.
     */
    public void combineResults( List<LabReportQueryResult> labReports, List<UserLabReportQueryResult> userLabReports){
        Map<String, UserLabReportQueryResult> additions = new HashMap<String,UserLabReportQueryResult>();
        for( UserLabReportQueryResult u : userLabReports){
            for( LabReportQueryResult l : labReports){
                if( l.getComment() == null ) {
                    continue;
                }
                if (l.getLabSessionId() == u.getLabSessionId() &&
                        l.getLabStartTime().equals(u.getLabStartTime()) &&
                        l.getAdGroup().equals(u.getAdGroup()) ) {
                    String key = "" + l.getLabSessionId() + "|" + l.getLabStartTime() + "|" + l.getAdGroup();
                    additions.put( key, new UserLabReportQueryResult(u, l));
                }
            }
        }
        // Additions are collected in the map and appended only after the loops, because adding to
        // userLabReports while iterating it would throw ConcurrentModificationException.
        userLabReports.addAll( additions.values());
    }

    /**
     * Converts every session the service returns for the window into a LabSessionReport, keeping
     * the service's order; resend and markSent are passed through unchanged.
     */
    public List<LabSessionReport> fetchLabSessionReports(Date start, Date end, boolean resend, boolean markSent) {
        List<LabSession> recs = lss.findLabSessionsForReporting(resend, start, end, markSent);
        List<LabSessionReport> reports = new ArrayList<LabSessionReport>();
        for( LabSession r : recs){
            reports.add( new LabSessionReport(r));
        }
        return reports;
    }

	/**
	 *
	 * @param startDateTime iso 8601 date string
	 * @param endDateTime iso 8601 date string
     * @return string representation of a monolitic string-version of the report
	 */
	@RequestMapping(method=RequestMethod.GET)
    public @ResponseBody String printedlabreport(@RequestParam("start")String startDateTime,
                                                 @RequestParam("end")String endDateTime) throws Exception {

		try {
			// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of
			// shared state. The pattern has no zone, so times are read in the server's default
			// zone.
			DateFormat indf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date start = indf.parse(startDateTime);
			Date end = indf.parse(endDateTime);

			// resend everything in range, without marking it as sent
			List<LabSessionReport> reports = fetchLabSessionReports(start, end,true, false);
			StringBuffer rb = new StringBuffer();
			for(LabSessionReport r : reports){
				rb.append(r.printReport());
			}

			return rb.toString();
		}
		catch(Exception ex){
			LOG.error("Error with parameters " + startDateTime+" "+ endDateTime, ex);
            return "Exception was encountered. See server log for details";
		}
	}

    public LabReportDAO getLabReportDAO() {
        return labReportDAO;
    }

    public void setLabReportDAO(LabReportDAO labReportDAO) {
        this.labReportDAO = labReportDAO;
    }
}
