/*
 * Serves Message records as JSON under /message. The plain GET, POST, PUT and DELETE routes pass
 * straight through to MessageService, while the /smartgwt route answers SmartGWT data-source
 * requests. On that route only fetch works: it reads a start time, an end time and a user id from
 * the request's data map, asks the service's DAO for that user's messages in the range, and wraps
 * the array in a QuerySuccessfulResponse inside a DSResponse. The class-level @Transactional runs
 * each public route in a transaction.
 */
package edu.priletra.nanslo.node.spring.controller.crud;

import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.CRUDResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.DSResponse;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.MapDSRequest;
import edu.priletra.nanslo.node.spring.controller.crud.smartgwtserver.QuerySuccessfulResponse;
import edu.priletra.nanslo.node.spring.model.Message;
import edu.priletra.nanslo.node.spring.service.MessageService;
import edu.priletra.nanslo.node.spring.service.UserService;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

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
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value= "/message",
                produces={MediaType.APPLICATION_JSON_VALUE})
@Transactional
public class MessageController  {
	
	private static final Logger LOG = Logger.getLogger(StackHelper.callerClass());
	
	// Injected by Spring and replaceable through setService; getService and smartGWT both read
	// this field.
	@Autowired
    MessageService messageService;

    @Autowired
    UserService userService;

    MessageService getService() {
		return messageService;
	}
	
	public void setService(MessageService service) {
		this.messageService = service;
	}
	
    @RequestMapping(
                    method = RequestMethod.GET)
    public @ResponseBody Collection<Message> findAll() {
    	return getService().findAll();
    }
    
    // The id path segment binds to a primitive long, so a non-numeric segment fails conversion
    // before the service is called.
    @RequestMapping(value="/{id}",
                    method = RequestMethod.GET)
    public @ResponseBody Message find(@PathVariable("id")long id) {
    	return getService().findById(id);
    }

    /**
     * Processes SmartGWT operations on message; only fetch is supported
     * @param request
     * @param auth
     * @return
     */
    @RequestMapping(value= "/smartgwt",
                    method= RequestMethod.POST)
    public @ResponseBody DSResponse smartGWT(@RequestBody MapDSRequest request, @RequestHeader(value="Authorization", defaultValue="") String auth)
            throws Exception {
        CRUDResponse result = null;
        // Switching on a String throws NullPointerException if the request carries no operation
        // type.
        switch(request.getOperationType()) {
            case "fetch":
                //FETCH operation - query for current records
                Map<String,Object> o = request.getData();
                Collection<Message> recs = null;
                // All three keys must be present; a request with start and end but no id, for
                // example, gets an empty list instead of an error.
                if(o==null || o.get("startTime")==null || o.get("endTime")==null || o.get("id")==null)
                {
                    recs = new ArrayList<Message>();
                    LOG.debug("No criteria input from GUI, returning empty list");
                }
                else
                {
                    // A new formatter per request, since SimpleDateFormat is not thread-safe. The
                    // pattern has no zone, so times are read in the JVM's default time zone, and
                    // parse stops after the seconds, ignoring any trailing text such as fractional
                    // seconds.
                    DateFormat indf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    
                    // The values are cast to String, so a non-string value throws
                    // ClassCastException, and text not matching the pattern throws ParseException;
                    // either one leaves smartGWT with an exception.
                    Date start = indf.parse((String)o.get("startTime"));
                    Date end = indf.parse((String)o.get("endTime"));
                    // The id must arrive as decimal text; anything else throws
                    // NumberFormatException.
                    Long longId =Long.parseLong((String)o.get("id"));
                    // Goes past the service to its DAO for the user-and-range query.
                    recs = messageService.getDao().findByUserIdAndTimeRange(longId, start, end);
                    LOG.debug("fetch from GUI found " + recs.size() + " records");
                }

                result = new QuerySuccessfulResponse(convertForGUI(recs));
                break;

            // update, remove and add fall through to default, which throws with the operation name
            // in the message, so no DSResponse is built for them.
            case "update": 
                //UPDATE operation - not supported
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
     * Copies the collection from the service into an array for the GUI response
     * @param recs
     * @return
     */
    protected Message[] convertForGUI(Collection<Message> recs) {
        // Sized from recs.size() and filled in iteration order; an empty collection yields a
        // zero-length array.
        Message[] arr = new Message[recs.size()];
        int recno = 0;
        for(Message r: recs) {

            arr[recno++] = r;
        }
        return arr;
    }
    
    @RequestMapping(value="/{id}",
                    method = RequestMethod.DELETE)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody void delete(@PathVariable("id") long id) throws Exception {
    	getService().delete(id);
    }
    	
    // rollbackFor = Exception.class makes a checked exception from the service roll back the
    // transaction too, not just runtime ones.
    @RequestMapping(
                    method = RequestMethod.POST)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody Message create(@RequestBody Message obj) throws Exception {
    	return getService().create(obj);
    }

    @RequestMapping(
                    method = RequestMethod.PUT)
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public @ResponseBody void update(@RequestBody Message obj) throws Exception {
    	getService().update(obj);
    }
}
