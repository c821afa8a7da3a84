/*
 * Accepts a node assignment message as raw JSON, parses it itself so malformed input becomes a
 * stored error report rather than a framework rejection, runs the assignments as of a
 * request-supplied time and records the message together with its outcome.
 */
package edu.priletra.nanslo.node.spring.controller.message;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.priletra.nanslo.node.spring.message.NodeAssignmentMessage;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.service.FailedMessageException;
import edu.priletra.nanslo.node.spring.service.MessageService;
import edu.priletra.nanslo.node.spring.service.NodeAssignmentService;
import edu.priletra.nanslo.node.utils.JSONLogUtil;
import edu.priletra.nanslo.node.utils.RequestUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

@Controller @RequestMapping(value="/nodeassignment", produces = "application/json")
public class NodeAssignmentMessageController extends MessageControllerWithErrorReporting {

    /**
     * One mapper per controller instance, reused by every request; its date format is set at the
     * start of each call before parsing.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Autowired
    NodeAssignmentService nodeAssignmentService;

    @Autowired
    MessageService messageService;

    @RequestMapping(method=RequestMethod.POST)
    public @ResponseBody
    NodeResponseMessage nodeAssignment(@RequestBody String messageString, WebRequest req ) {
        mapper.setDateFormat( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        NodeAssignmentMessage message;
        try {
            message = mapper.readValue(messageString, NodeAssignmentMessage.class);
        } catch (IOException e) {
            NodeResponseMessage nar = new NodeResponseMessage(StatusType.ERROR, "IO Error reading NodeAssignmentMessage.");
            return storeException(new FailedMessageException(nar, messageString, e));
        }
        NodeResponseMessage nar = null;
        try {
            // The current time is read from the request through RequestUtil rather than from the
            // server clock, so assignments are evaluated at that moment.
            Date now = RequestUtil.extractNowParameter(req);
            nar = nodeAssignmentService.assignNodes(message.getAssignments(), now);
            messageService.storeNodeAssignmentMessage(message, nar);
        } catch (FailedMessageException ex) {
            nar = ex.getNodeResponseMessage();
            messageService.storeNodeAssignmentMessage(message, nar);
            JSONLogUtil.writeRequestResponse(message, nar);
            return storeException(new FailedMessageException(nar, messageString, ex));
        }
        JSONLogUtil.writeRequestResponse(message, nar);
        return nar;
    }
}
