/*
 * Records a user's login or logoff event against a user lab record and reports the result as a
 * response message. The user is looked up by login name first. The event then attaches to the
 * record passed in, or to one whose time overlaps the event. A logoff with no such record is
 * retried over the hour before it and may disable the user in the session's directory group.
 * Runtime failures after the event type is parsed become ERROR responses instead of escaping.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.message.SystemAccessEventMessage;
import edu.priletra.nanslo.node.spring.model.EventType;
import edu.priletra.nanslo.node.spring.model.SystemAccessEvent;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserAccessEventServiceImpl implements UserAccessEventService
{

    private static Logger LOG = Logger.getLogger(StackHelper.callerClass());

    @Autowired
    UserService userService;

    @Autowired
    UserLabRecordService userLabRecordService;

    @Autowired
    LDAPService ldapService;

    /**
     * Logs a system access event against the UserLabRecord overlapping the event time.
     *
     * @param m
     */
    @Override
    @Transactional( propagation = Propagation.REQUIRED , rollbackFor = FailedMessageException.class, noRollbackFor = RuntimeException.class)
    public NodeResponseMessage logEvent(SystemAccessEventMessage m)
    {
        // Passing null makes the two-argument form search for the record by time.
        return logEvent(m, null);
    }

    @Override
    @Transactional( propagation = Propagation.REQUIRED , rollbackFor = FailedMessageException.class, noRollbackFor = RuntimeException.class)
    public NodeResponseMessage logEvent(SystemAccessEventMessage m, UserLabRecord rec)
    {
        NodeResponseMessage response = null;

        StringBuffer buffer = new StringBuffer(30);

        String loginName = m.getLoginName();
        Date loginTime = m.getLoginTime();
        // Parsed before the try, so an unknown event type name throws IllegalArgumentException to
        // the caller instead of producing an ERROR response.
        EventType eventType = EventType.valueOf(m.getEventType());
        String statusMessage;

        try
        {
            LOG.debug(String.format("received %s system event for %s",m.getEventType(),m.getLoginName()));
            // Check if this is a node user
            User user = getUserService().findUserByName(loginName);
            if (user == null)
            {
                // An unknown login name still gets an OK response, so events for users not on this
                // node are acknowledged without being stored.
                return new NodeResponseMessage(StatusType.OK,
                        "No user in node for loginName " + loginName);
            }

            // Formatted in the default time zone. The string is taken before loginTime may be
            // moved back below, so every message shows the original time.
            SimpleDateFormat formatter =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String loginTimeString = formatter.format(loginTime);

            statusMessage = "Logged "+m.getEventType() +" for user "+loginName+" at " + loginTimeString;

            UserLabRecord record = null;
            // Get the current user lab record
            if (rec != null)
            {
                // A record given by the caller is used as is, with no check that it overlaps the
                // event time.
                record = rec;
            }
            else
            {
                record = getUserLabRecordService()
                        .findRecordForUserOverlappingTime(loginName, loginTime);
            }

            // Store the system access event
            SystemAccessEvent event = new SystemAccessEvent();
            event.setTime(loginTime);
            event.setEventType(eventType);

            Date now = new Date();

            if (record != null)
            {
                // Both sides of the link are set before the record is updated.
                event.setParent(record);
                record.getAccessEvents().add(event);
                getUserLabRecordService().update(record);
            }
            else if (EventType.LOGOFF == eventType)
            {
                // Search the hour before it
                Calendar lt = Calendar.getInstance();
                // For example, a logoff at 14:10 with no record covering it searches from 13:10 to
                // 14:10, because the upper bound is the original event time.
                lt.setTime(loginTime);
                lt.add(Calendar.HOUR_OF_DAY, -1);
                loginTime = new Date(lt.getTimeInMillis());

                record = getUserLabRecordService().findRecordForUserOverlappingTime(loginName,loginTime,m.getLoginTime());
                if (record != null)
                {
                    event.setParent(record);
                    record.getAccessEvents().add(event);
                    getUserLabRecordService().update(record);

                    // perform ad maintenance
                    if (record.getLabSession().getScheduledLabEndTime().before(now))
                    {
                        // Only when the session's scheduled end has passed is the user disabled in
                        // its group, so a session still running keeps its access.
                        getLdapService().disableUser(loginName,record.getLabSession().getAdGroup());
                    }
                }
                else
                {
                    // A missing record still yields an OK response, with this warning as its text.
                    statusMessage = "No overlapping UserLabRecord found for " + loginName
                            + " for time " + loginTimeString;
                    LOG.warn(statusMessage);
                }
            }
            else
            {
                statusMessage = "No overlapping UserLabRecord found for " + loginName
                        + " for time " + loginTimeString;
                LOG.warn(statusMessage);
            }
            buffer.append(statusMessage);

            response = new NodeResponseMessage(StatusType.OK, buffer.toString());
        }
        catch (RuntimeException e)
        {
            // The buffer gets text only once the status text is final, so the error text usually
            // carries just the stack trace.
            String em = buffer.toString()+" EXCEPTION: "+StackHelper.stackAsString(e);
            LOG.error(em);
            response = new NodeResponseMessage(StatusType.ERROR, em);
        }

        return response;
    }

    public UserService getUserService()
    {
        return userService;
    }

    public void setUserService(UserService userService)
    {
        this.userService = userService;
    }

    public UserLabRecordService getUserLabRecordService()
    {
        return userLabRecordService;
    }

    public void setUserLabRecordService(
                    UserLabRecordService userLabRecordService)
    {
        this.userLabRecordService = userLabRecordService;
    }

    public LDAPService getLdapService()
    {
        return ldapService;
    }

    public void setLdapService(LDAPService ldapService)
    {
        this.ldapService = ldapService;
    }

}
