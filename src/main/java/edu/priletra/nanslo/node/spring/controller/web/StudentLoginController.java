/*
 * Handles a GET to /login carrying a lab session id and a user id, decides whether that user may
 * enter a lab now, and returns the matching view with its model. It looks up the user and then a
 * lab record overlapping the current time, falling back to the user's latest record in the
 * requested session. With no user or no record, it shows the no-labs message. A found record is
 * checked against its session's scheduled window, and only inside that window is the user enabled
 * through the LDAP service and sent to the lab URL.
 */
package edu.priletra.nanslo.node.spring.controller.web;

import edu.priletra.nanslo.node.spring.message.SystemAccessEventMessage;
import edu.priletra.nanslo.node.spring.model.EventType;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;
import edu.priletra.nanslo.node.spring.service.LDAPService;
import edu.priletra.nanslo.node.spring.service.LabSessionService;
import edu.priletra.nanslo.node.spring.service.UserAccessEventService;
import edu.priletra.nanslo.node.spring.service.UserLabRecordService;
import edu.priletra.nanslo.node.spring.service.UserService;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value="/login")
public class StudentLoginController {
	
	private static Logger LOG = Logger.getLogger(StackHelper.callerClass());
	
	@Autowired
	LabSessionService labSessionService;
	@Autowired
	UserAccessEventService eventService;
	
	@Autowired LDAPService ldapService;	 
	
	@Autowired
    UserService userService;
	@Autowired
	UserLabRecordService userLabRecordService;
	
	@Autowired
	Properties nodeProperties;
    
    /**
     * When non-null, login uses this instead of the real clock, so tests can place an attempt
     * before, inside or after a session window; null means the current time is used.
     */
    private Date referenceDateForTesting = null;
	
    /**
     * FailedMessageException is marked as not causing a rollback, so work already done in this
     * transaction is kept when that exception escapes.
     */
    @RequestMapping(method = RequestMethod.GET)
    @Transactional(noRollbackFor = FailedMessageException.class)
    public ModelAndView login(
    		@RequestParam("labsessionid") long labSessionId,
    		@RequestParam("userid") long userid) throws IOException, ServletException {

    	Date now = getReferenceDateForTesting();
    	if (now == null) {
    		now = new Date();
    	}
    	LOG.debug(String.format("Login link received for userid = %d, labsessionid = %d", userid, labSessionId));
    	
    	ModelMap model = new ModelMap();
    	// ERROR is only a starting value; every branch below assigns the view it returns.
    	LoginResultPage view = LoginResultPage.ERROR;

    	// get user for id
    	User user = getUserService().findById(userid);
		// An unknown user id gets the same no-labs message as a known user with no record.
		if (user == null) {
			// user not found
			view = noLabsToday(model);
		} else { 			

			// user record for now
	    	UserLabRecord rec = getUserLabRecordService().findRecordForUserOverlappingTime(user.getLoginName(), now);

			// The overlapping record is found by login name alone, so it may belong to a session
			// other than labSessionId. If there is none, the fallback looks in the requested
			// session from the epoch onward, so a login outside its window still reaches the
			// too-early or too-late check rather than the no-labs page.
			if (rec == null) { 
				// look for the latest record for the user in this lab session
				rec = getUserLabRecordService().findLatestRecordAfterDate(user, labSessionId, new Date(0));
				if (rec == null) {
					view = noLabsToday(model);					
				} else {
					// prepare session data
					view = processUserLabRecordAgainstLoginAttempt(labSessionId, now, model, user, rec);
				}
			} else {
				
				// prepare session data
				view = processUserLabRecordAgainstLoginAttempt(labSessionId, now, model, user, rec);				
			}
		}
		// The enum supplies the view name; the model holds whatever the helper methods added.
		return new ModelAndView(view.getView(), model);
	}

	/**
	 * Compares now with the record's session window and returns the outcome. The requested session
	 * id and the window bounds go into the model for every outcome, so each page can show the
	 * scheduled times.
	 */
	public LoginResultPage processUserLabRecordAgainstLoginAttempt(
    		long labSessionId, Date now, ModelMap model, User user,	UserLabRecord rec) {
	
		LoginResultPage view;
		Date start = rec.getLabSession().getScheduledLabStartTime();
		Date end = rec.getLabSession().getScheduledLabEndTime();
		LOG.debug(String.format("User logging in is %s, valid lab session block is from %s to %s", user.getLoginName(), start, end));
		model.addAttribute("labsessionid", labSessionId);
		model.addAttribute("startDate", start);
		model.addAttribute("endDate", end);
		// The ATTEMPT event is logged before the window check, so early and late attempts are
		// recorded as well as successful ones.
		try {
			SystemAccessEventMessage message = new SystemAccessEventMessage(user.getLoginName(), now, EventType.ATTEMPT);
			getEventService().logEvent(message, rec);
		} catch (FailedMessageException e) {
			// a failure to save the ATTEMPT event does not fail the login
			LOG.debug("ignoring ATTEMPT event save failure: "+e.getNodeResponseMessage().getDetails());
		}
		// before and after are strict, so the bounds themselves count as on time: for a window of
		// 10:00 to 12:00, 09:59 gives TOO_EARLY, 12:01 gives TOO_LATE, and both 10:00 and 12:00
		// give REDIRECT.
		if (now.before(start)) {
			LOG.debug("Too early");					
			view = LoginResultPage.TOO_EARLY;
		} else if (now.after(end)) {
			LOG.debug("Too late");					
			view = LoginResultPage.TOO_LATE;
		} else {
			LOG.debug("Just in time!");

			// Access is granted for the session's AD group from the scheduled start to the
			// scheduled end, not from the moment of login.
			getLdapService().enableUserForTimeAndGroup(rec.getUser().getLoginName(), start, end, rec.getLabSession().getAdGroup());
			// If lab.url is missing from the node properties, the placeholder text is put in the
			// model as the URL instead of failing.
			model.addAttribute("url", getNodeProperties().getProperty("lab.url", "node_is_not_configured_for_lab.url"));
			
			view = LoginResultPage.REDIRECT;
		}
		return view;
	}

	/**
	 * Sets an empty error attribute next to the message and always returns ERROR. It is used both
	 * for an unknown user and for a user without a lab record.
	 */
	public LoginResultPage noLabsToday(ModelMap model) {
		model.addAttribute("error", "");
		model.addAttribute("message", "You are not scheduled for any labs today.  Please log in on your scheduled date and time.");
		return LoginResultPage.ERROR;
	}
    
	
	public Date getReferenceDateForTesting() {
		return referenceDateForTesting;
	}

	public void setReferenceDateForTesting(Date referenceDateForTesting) {
		this.referenceDateForTesting = referenceDateForTesting;
	}
    
	public LabSessionService getLabSessionService() {
		return labSessionService;
	}

	public void setLabSessionService(LabSessionService labSessionService) {
		this.labSessionService = labSessionService;
	}
	
	public Properties getNodeProperties() {
		return nodeProperties;
	}

	public void setNodeProperties(Properties nodeProperties) {
		this.nodeProperties = nodeProperties;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public UserLabRecordService getUserLabRecordService() {
		return userLabRecordService;
	}

	public void setUserLabRecordService(UserLabRecordService userLabRecordService) {
		this.userLabRecordService = userLabRecordService;
	}

	public LDAPService getLdapService() {
		return ldapService;
	}

	public void setLdapService(LDAPService ldapService) {
		this.ldapService = ldapService;
	}

	public UserAccessEventService getEventService() {
		return eventService;
	}

	public void setEventService(UserAccessEventService eventService) {
		this.eventService = eventService;
	}
	
}
