/*
 * Serves UserLabRecord entities as JSON under /userlabrecord, delegating each route to
 * UserLabRecordService. Besides lookup by id, the /key route finds a user's latest record for a
 * lab session after a reference time taken from the request, resolving the user through
 * UserService first. Every public route runs in a transaction from the class-level annotation, and
 * the write routes also roll back on checked exceptions.
 */
package edu.priletra.nanslo.node.spring.controller.crud;

import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.spring.service.UserLabRecordService;
import edu.priletra.nanslo.node.spring.service.UserService;
import edu.priletra.nanslo.node.utils.RequestUtil;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

@Controller
@RequestMapping(value= "/userlabrecord",
                produces={MediaType.APPLICATION_JSON_VALUE})
@Transactional
public class UserLabRecordController  {
    @Autowired
	UserLabRecordService service;

    // Only the /key lookup uses this, to turn the userid parameter into a User.
    @Autowired
    private UserService userService;

    UserLabRecordService getService() {
		return service;
	}
	
	public void setService(UserLabRecordService service) {
		this.service = service;
	}
	
    @RequestMapping(
                    method = RequestMethod.GET)
    public @ResponseBody Collection<UserLabRecord> findAll() {
    	return getService().findAll();
    }
    
    @RequestMapping(value="/{id}",
                    method = RequestMethod.GET)
    public @ResponseBody UserLabRecord find(@PathVariable("id")long id) {
    	return getService().findById(id);
    }

    // Spring ranks the literal /key pattern above the /{id} template, so GET /userlabrecord/key
    // reaches this method rather than the find by id.
    @RequestMapping(value="/key",
            method = RequestMethod.GET)
    public @ResponseBody UserLabRecord find(@RequestParam("labsessionid") long labSessionId, @RequestParam("userid") long userid, WebRequest req) {
        // RequestUtil derives the reference time from the request. The user id is resolved to a
        // User before the service call, and the service's result is returned as is.
        Date now = RequestUtil.extractNowParameter(req);
        return getService().findLatestRecordAfterDate(getUserService().findById(userid), labSessionId, now);
    }

    // rollbackFor = Exception.class extends rollback to checked exceptions thrown by the service.
    @RequestMapping(value="/{id}",
                    method = RequestMethod.DELETE)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody void delete(@PathVariable("id") long id) throws Exception {
    	getService().delete(id);
    }
    	
    @RequestMapping(
                    method = RequestMethod.POST)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody UserLabRecord create(@RequestBody UserLabRecord obj) throws Exception {
    	return getService().create(obj);
    }

    @RequestMapping(
                    method = RequestMethod.PUT)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody void update(@RequestBody UserLabRecord obj) throws Exception {
    	getService().update(obj);
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

}
