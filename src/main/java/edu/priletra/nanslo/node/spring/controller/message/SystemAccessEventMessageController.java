/*
 * Logs a system access event message through the access event service and returns its response,
 * writing the request and response to the JSON log in both outcomes.
 */
package edu.priletra.nanslo.node.spring.controller.message;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.SystemAccessEventMessage;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;
import edu.priletra.nanslo.node.spring.service.UserAccessEventService;
import edu.priletra.nanslo.node.utils.JSONLogUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller @RequestMapping(value="/systemaccess", produces = "application/json")
public class SystemAccessEventMessageController {

    @Autowired
    UserAccessEventService service;

    @RequestMapping(method=RequestMethod.POST)
    public @ResponseBody NodeResponseMessage logAccess(@RequestBody SystemAccessEventMessage message) throws Exception  {
        NodeResponseMessage nar = null;
        try {
            nar =  service.logEvent(message);
        }
             catch (FailedMessageException ex){
            nar = ex.getNodeResponseMessage();
        }
        JSONLogUtil.writeRequestResponse(message, nar);
        return nar;
    }
}
