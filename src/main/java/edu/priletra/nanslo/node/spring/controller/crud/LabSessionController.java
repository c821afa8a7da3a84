package edu.priletra.nanslo.node.spring.controller.crud;

import edu.priletra.nanslo.gwt.shared.TransferOperation;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.CRUDResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.CUDErrorResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.CUDSuccessfulResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.DSResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.LabSessionDSRequest;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.QuerySuccessfulResponse;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.spring.service.LDAPService;
import edu.priletra.nanslo.node.spring.service.LabSessionService;
import edu.priletra.nanslo.node.spring.service.UserLabRecordService;
import edu.priletra.nanslo.node.spring.service.UserService;
import edu.priletra.nanslo.node.utils.HttpHelper;
import edu.priletra.nanslo.node.utils.RequestUtil;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

/**
 *  This is the controller which handles all CRUD operations coming from SmartGWT
 *  front end pages, for DataSource LabSession.  It's basically a call-through
 *  to the service.
 */
@Controller
@RequestMapping(value= "/labsession",
                produces={MediaType.APPLICATION_JSON_VALUE})
@Transactional
public class LabSessionController  {
	
	private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());


    @Autowired
    private Properties nodeProperties;

    @Autowired
	LabSessionService service;

    @Autowired
	LDAPService ldapService;

    @Autowired
	UserLabRecordService ulrservice;

    @Autowired
    UserService userService;

    LabSessionService getService() {
		return service;
	}
	
	public void setService(LabSessionService service) {
		this.service = service;
	}

	@RequestMapping(value= "/whoami", method= RequestMethod.GET)
    public @ResponseBody String whoami(@RequestHeader(value="Authorization", defaultValue="nobody") String auth)
            throws Exception {
        return HttpHelper.getUserFromAuth(auth);
    }

    /**
     * Processes SmartGWT operations on LabSession; only fetch and update are supported
     * @param request
     * @param auth
     * @return
     */
    @RequestMapping(value= "/smartgwt",
                    method= RequestMethod.POST)
    public @ResponseBody DSResponse smartGWT(@RequestBody LabSessionDSRequest request,
                                             @RequestHeader(value="Authorization", defaultValue="") String auth) throws Exception {
        CRUDResponse result = null;
        switch(request.getOperationType()) {
            case "fetch":
                //FETCH operation - query for current records
                LabSession o = request.getData();
                Collection<LabSession> recs = null;
                if(o==null || o.getScheduledLabStartTime()==null || o.getScheduledLabEndTime()==null)
                {
                    recs = new ArrayList<LabSession>();
                    LOG.debug("No criteria input from GUI, returning empty list");
                }
                else
                {
                    recs = findForDateRange(o.getScheduledLabStartTime(), o.getScheduledLabEndTime());
                    LOG.debug("fetch from GUI found " + recs.size() + " records");
                }

                result = new QuerySuccessfulResponse(convertForGUI(recs));
                break;

            case "update":
                //UPDATE operation - changes an existing record
                o = request.getData();
                if(o==null || o.getId()==null) {
                    result = new CUDErrorResponse("no lab session provided for update");
                } else {
                    LabSession existing = find(o.getId());
                    if(existing==null) {
                        result = new CUDErrorResponse("no such lab session "+o.getId());
                    } else {
                        String user = HttpHelper.getUserFromAuth(auth);
                        service.updateFromGUI(existing, o, user);
                        LabSession lsgui = LabSession.createNewGUILabSession(existing);
                        result = new CUDSuccessfulResponse(lsgui);
                    }
                }
                break;

            case "remove":
                //REMOVE operation - not supported
            case "add":
                //ADD operation - not supported
            default:
                throw new Exception(request.getOperationType() + " NOT SUPPORTED");
        }

        return new DSResponse(result);
    }

    /**
     * Converts each lab session into a GUI lab session
     * @param recs
     * @return
     */
    protected LabSession[] convertForGUI(Collection<LabSession> recs) {
        LabSession[] arr = new LabSession[recs.size()];
        int recno = 0;
        for(LabSession r: recs) {
            LabSession ls = LabSession.createNewGUILabSession(r);
            arr[recno++] = ls;
        }
        return arr;
    }

    /**
     * Finds all lab sessions for a given date range
     * @param scheduledLabStartTime start date of range
     * @param scheduledLabEndTime end date of range
     * @return collection of lab sessions (may have users) in date range
     */
    public Collection<LabSession> findForDateRange(Date scheduledLabStartTime, Date scheduledLabEndTime) {
        return service.findLabSessionsForDateRange(scheduledLabStartTime, scheduledLabEndTime);
    }

    @RequestMapping(
                    method = RequestMethod.GET)
    public @ResponseBody Collection<LabSession> findAll() {
    	return getService().findAll();
    }
    
    @RequestMapping(value="/{id}",
                    method = RequestMethod.GET)
    public @ResponseBody LabSession find(@PathVariable("id")long id) {
    	return getService().findById(id);
    }

    @RequestMapping(value="/{id}",
                    method = RequestMethod.DELETE)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody void delete(@PathVariable("id") long id) throws Exception {
    	getService().delete(id);
    }
    	
    @RequestMapping(
                    method = RequestMethod.POST)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody LabSession create(@RequestBody LabSession obj) throws Exception {
    	return getService().create(obj);
    }

    @RequestMapping(
                    method = RequestMethod.PUT)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody void update(@RequestBody LabSession obj) throws Exception {
    	getService().update(obj);
    }

    @RequestMapping(value="/key",
            method = RequestMethod.GET)
    public @ResponseBody LabSession find(@RequestParam("labsessionid") long labSessionId, @RequestParam("userid") long userid, WebRequest req) {
        Date now = RequestUtil.extractNowParameter(req);
        UserLabRecord r = getUlrservice().findLatestRecordAfterDate(getUserService().findById(userid), labSessionId, now);
        if(r==null) {
            return null;
        }
        return r.getLabSession();
    }

    public String getLabUrl() {
        return nodeProperties.getProperty("lab.url");
    }

    /**
     * Handles a transfer request for a single user, for a single Lab Session, from one computer to another.  The new
     * lab session is looked up and created if it doesn't exist yet.
     * @param transfers a list of objects containing the user id to be transferred, the lab session id
     * and the AD group to move to.   Multiple entries allowed
     * @param req request holding the optional Now parameter
     */
    @RequestMapping(value = "/transfer",
                    method = RequestMethod.POST)
    public @ResponseBody
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    void transfer(@RequestBody List<TransferOperation> transfers, WebRequest req) {

        Date now = RequestUtil.extractNowParameter(req);

        for(TransferOperation t : transfers) {
            long userid = t.getUserId();
            long labSessionId = t.getLabSessionId();
            String adGroup = t.getAdGroup();

            //-- Look up the user's current lab record
            UserLabRecord r = getUlrservice().findLatestRecordAfterDate(getUserService().findById(userid), labSessionId, now);
            if(r==null) {
                throw new RuntimeException(
                        String.format("Unable to find user lab record for userid %d labsessionid %d", userid, labSessionId));
            }

            //-- derive the new computer name from the old one and the new AD group
            LabSession oldls = r.getLabSession();
            LOG.debug(String.format("Transferring user %s from AD group %s to group %s",
                    r.getUser().getLoginName(), oldls.getAdGroup(), adGroup));
            String computer = oldls.getLabComputer();
            String newComputer = computer.substring(0, computer.length() - 1)
                    + adGroup.substring(adGroup.length() - 1);

            //-- Find the new lab session, or create it (if it doesn't exist)
            LabSession newLs = getService().findOrCreateLabSession(oldls.getLabSessionId(),
                    adGroup, newComputer,
                    oldls.getScheduledLabStartTime(),
                    oldls.getScheduledLabEndTime(),
                    false);


            //-- update the user lab record to point at the new lab session
            r.getLabSession().getRecords().remove(r); // remove from old lab session's list
            r.setLabSession(newLs); // change to new lab session
            oldls.getRecords().remove(r); // remove from old lab session's list of user lab records

            getService().update(oldls); // just removes user lab record from lab session (keeps lab session in DB)
            getUlrservice().update(r); // update user lab record but point it at new lab session

            //-- if the old lab session is empty, remove it
            getService().removeIfEmpty(oldls.getId());

            //-- disable the user in the old ad group in ldap
            getLdapService().disableUser(r.getUser().getLoginName(), oldls.getAdGroup());
            LOG.debug(String.format("Transferred user %s", r.getUser().getLoginName()));

        }   // end for each transfer operation

    }

    public UserLabRecordService getUlrservice() {
        return ulrservice;
    }

    public void setUlrservice(UserLabRecordService ulrservice) {
        this.ulrservice = ulrservice;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public LDAPService getLdapService() {
        return ldapService;
    }

    public void setLdapService(LDAPService ldapService) {
        this.ldapService = ldapService;
    }
}
