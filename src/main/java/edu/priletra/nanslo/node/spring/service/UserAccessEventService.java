/*
 * Contract for recording a system access event, either against a lab record found by the event
 * time or against one the caller supplies.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.SystemAccessEventMessage;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;

public interface UserAccessEventService
{
    NodeResponseMessage logEvent(SystemAccessEventMessage m);

    NodeResponseMessage logEvent(SystemAccessEventMessage m, UserLabRecord rec);
}
