/*
 * Accepts a cleanup-users message as raw JSON, parses it itself so bad input ends in a stored
 * error report, runs the user cleanup as of a given or current time and records the message with
 * the outcome.
 */
package edu.priletra.nanslo.node.spring.controller.message;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.priletra.nanslo.node.spring.message.CleanupUsersMessage;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.service.CleanupService;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;
import edu.priletra.nanslo.node.spring.service.MessageService;
import edu.priletra.nanslo.node.utils.JSONLogUtil;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller @RequestMapping(value="/nodecleanup", produces = "application/json")
public class NodeCleanupMessageController extends MessageControllerWithErrorReporting {


    private ObjectMapper mapper = new ObjectMapper();

    @Autowired
    CleanupService cleanupService;

    @Autowired
    MessageService messageService;


    @RequestMapping(method=RequestMethod.POST)
	public @ResponseBody NodeResponseMessage cleanup(@RequestBody String messageString, 
			@RequestParam(value="nowTime", required = false, defaultValue = "0") String time) {
        long nowTime;
        // nowTime is in epoch milliseconds; the default 0 means use the server clock, so a caller
        // cannot request time zero itself. A value such as 1500 cleans up as if the current time
        // were 1500 ms; a non-numeric value throws NumberFormatException before the body is read.
        if ("0".equals(time)) {
            nowTime = System.currentTimeMillis();
        } else {
            nowTime = Long.parseLong(time);
        }
        CleanupUsersMessage message;
        try {
            message = mapper.readValue(messageString, CleanupUsersMessage.class);
        } catch (IOException e) {
            NodeResponseMessage nar = new NodeResponseMessage( StatusType.ERROR, "IO Error reading CleanupUsersMessage.");
            return storeException( new FailedMessageException(nar, messageString, e));
        }

        NodeResponseMessage nar;
        try {
            nar = cleanupService.cleanupUsers(message.getUsers(), nowTime);
            messageService.storeCleanUpUsersMessage(message, nar);
        } catch (FailedMessageException ex){
            nar = ex.getNodeResponseMessage();
            messageService.storeCleanUpUsersMessage(message, nar);
            JSONLogUtil.writeRequestResponse(message, nar);
            return storeException( new FailedMessageException( nar, messageString, ex));
        }

        JSONLogUtil.writeRequestResponse(message, nar);
        return nar;
	}

}
