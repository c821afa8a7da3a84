/*
 * Applies a batch of node assignments. For each one it checks the lab times, finds or creates the
 * user, lab session and user lab record in the database, and queues directory actions instead of
 * running them. A failure in one assignment is caught and recorded, so the whole batch is checked
 * before a decision. Any failure raises FailedMessageException with an ERROR response, and no
 * queued action runs. Only when every assignment passes does performActiveDirectoryAddOrRemove run
 * the actions, in queue order.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.message.NodeAssignment;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.model.ActiveDirectoryAction;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.utils.Constants;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class NodeAssignmentServiceImpl implements NodeAssignmentService
{
    private static Logger LOG = Logger.getLogger(StackHelper.callerClass());

    @Autowired
    LabSessionService labSessionService;

    @Autowired
    UserService userService;

    @Autowired
    LDAPService ldapService;

    @Autowired
    UserLabRecordService userLabRecordService;

    /**
     * Processes the node assignments of a NAM. The user is created if it does not exist in the
     * application database. Active directory changes are only performed when every assignment succeeded.
     */
    @Override
    @Transactional( propagation = Propagation.REQUIRED , rollbackFor = FailedMessageException.class, noRollbackFor = RuntimeException.class)
    public NodeResponseMessage assignNodes(List<NodeAssignment> assignments, Date now)
    {
        // Per the annotation, FailedMessageException marks the transaction for rollback while
        // other runtime exceptions do not, so the per-assignment errors caught below leave the
        // transaction usable.
        LOG.debug("Received NAM with "+assignments.size()+" assignments in it");

        // Directory changes are collected here and run only after the loop, so a rejected batch
        // makes no directory call.
        List<ActiveDirectoryAction> actions = new ArrayList<ActiveDirectoryAction>();
        StringBuffer buffer = new StringBuffer(30* assignments.size());
        boolean errors = false;
        for (NodeAssignment a : assignments)
        {
            LOG.debug(String.format("assigning %s(%d) to lab session id %d", a.getLoginName(),a.getUserId(),a.getLabSessionId()));
            LabSession session = null;
            long labSessionId = a.getLabSessionId();
            String adGroup = a.getLabAdGroup();
            String labComputer = a.getLabViewComputer();
            // Both times are rounded to the nearest minute before they are checked and stored, so
            // 10:29:31 becomes 10:30:00 and 10:29:29 becomes 10:29:00. The ADD action queued below
            // still gets the unrounded times.
            Date startTime = DateUtils.round(a.getLabStartTime(),
                Calendar.MINUTE);
            Date endTime = DateUtils.round(a.getLabEndTime(), Calendar.MINUTE);
            try
            {
                // Reject the NAM if the start time is in the past
                if (startTime.before(now))
                {
                    // A start equal to now passes, and only a strictly earlier start is rejected.
                    // The throw lands in the catch below, which records the failure and moves on
                    // to the next assignment.
                    throw new RuntimeException(
                        "Cannot create a lab session time in the past: NAM starting on "+startTime);
                }

                // Reject the NAM if the end time is before the start time
                if (endTime.before(startTime))
                {
                    throw new RuntimeException(String.format(
                        "Invalid lab session time block for labsessionid %d: starts on %s and ends on %s", labSessionId,
                        startTime, endTime));
                }

                // This runs before the group and password checks, so an assignment that later
                // fails may already have created or changed a user row in this transaction.
                User user = getUserService().findOrCreateUser(
                    a.getUserId(),
                    a.getLoginName(),
                    a.getPseudonym());

                // test if psuedonum changes
                if (!user.getPseudonym().equals(a.getPseudonym()))
                {
                    LOG.info("User psuedonym has changed in NAM, updating user");
                    // The stored pseudonym follows the one in the latest NAM. A null stored
                    // pseudonym makes equals throw, which fails this assignment.
                    user.setPseudonym(a.getPseudonym());
                    getUserService().update(user);
                }

                // The user's latest record for this lab session id after now decides below between
                // the duplicate, retake and modified cases.
                UserLabRecord ulr = getUserLabRecordService().findLatestRecordAfterDate(
                    user, labSessionId, now);

                // 3600000 * 2 is two hours in milliseconds, so any lab on or after now minus two
                // hours counts. When this is true, no directory action is queued for this
                // assignment, though the database changes still happen.
                boolean isAlreadyCreated = getUserLabRecordService().hasLabsOnOrAfter(user.getId(),
                    new Date(now.getTime() - (3600000 * 2)));

                // Reject the NAM if the group does not exist
                String existingGroup = getLdapService().groupExists(adGroup);
                // Any result other than the empty string rejects the assignment with a
                // group-not-found error naming the group path.
                if (!existingGroup.equals(""))
                {
                    String groupPath = getLdapService().getGroupDnPath();
                    throw new RuntimeException("Group " + adGroup
                        + " does not exist in active directory in " + groupPath);
                }

                session = getLabSessionService().findOrCreateLabSession(
                    labSessionId,
                    adGroup,
                    labComputer,
                    startTime,
                    endTime,
                    a.getDemoRequest());

                // If the existing record belongs to this same session, its stored group must equal
                // the incoming one or the assignment fails. An action built from that record is
                // queued only when isAlreadyCreated is false.
                if (ulr != null
                    && ulr.getLabSession().getId().equals(session.getId()))
                {
                    // verify ldap group hasnt changed. reject NAM if it has
                    if (!ulr.getLabSession().getAdGroup()
                        .equals(a.getLabAdGroup()))
                    {
                        throw new RuntimeException(
                            String
                                .format(
                                    "The incoming NAM for lab session id %d at %s contains an invalid active directory group '%s'. The exisiting session has an active directory group of '%s'",
                                    a.getLabSessionId(),
                                    Constants.getDateFormatter().format(
                                        a.getLabStartTime()),
                                    a.getLabAdGroup(),
                                    ulr.getLabSession().getAdGroup()));
                    }

                    // send ldap refresh / duplicate assignment
                    LOG.debug("Duplicate node assignment for "
                        + user.getLoginName() + " and session id "
                        + labSessionId);

                    // resend / duplicate assignment only if it hasnt been sent before
                    if (!isAlreadyCreated)
                    {
                        actions.add(new ActiveDirectoryAction(ulr));
                    }
                }
                else if (ulr != null)
                {
                    // If the record belongs to a different session whose scheduled end is already
                    // past, only a retake is logged and the old record stays. If that session has
                    // not ended, an action from the old record is queued (unless isAlreadyCreated)
                    // and then the record is deleted in this transaction.
                    if (ulr.getLabSession().getScheduledLabEndTime().before(now))
                    // send ldap refresh / retake assignment
                    {
                        LOG.debug("Retake node assignment for "
                            + user.getLoginName() + " and session id "
                            + labSessionId);
                    }
                    else
                    {
                        // send ldap remove and add / change lap assignment
                        LOG.debug("Modifying node assignment for "
                            + user.getLoginName() + " and session id "
                            + labSessionId);

                        if (!isAlreadyCreated)
                        {
                            actions.add(new ActiveDirectoryAction(ulr));
                        }
                        getUserLabRecordService().delete(ulr);
                    }
                }
                // Every branch that gets here ends with a record for the new session, fetched or
                // created for the user after now.
                ulr = getUserLabRecordService().findOrCreateUserLabRecordAfterDate(session,user, now);

                // Verify password integrity. reject NAM if it does not pass conditions
                if (getLdapService().verifyValidPassword(a.getLoginName(),
                    a.getPseudonym(), a.getLoginPassword()))
                {
                    if (!isAlreadyCreated)
                    {
                        // The ADD action is appended after any action from the existing record, so
                        // in queue order the old record's action runs first.
                        actions.add(new ActiveDirectoryAction(user,
                                                              a.getLabAdGroup(),
                                                              a.getLoginPassword(),
                                                              a.getLabStartTime(),
                                                              a.getLabEndTime()));
                    }
                }
                else
                {
                    // The password check comes after the record work above, so a failing
                    // assignment can already have changed the database within this transaction.
                    throw new RuntimeException("Invalid password for user "
                        + a.getLoginName());
                }


                // Each successful assignment adds two lines, the last ending in a comma, and that
                // comma stays in the OK text.
                buffer.append("Created user ");
                buffer.append(a.getLoginName());
                buffer.append(" (userid ");
                buffer.append(a.getUserId());
                buffer.append(") in Active Directory\n");

                buffer.append("Added lab block sessionId : ");
                buffer.append(session.getId());
                buffer.append(" for ");
                if (a.getDemoRequest())
                {
                    buffer.append("demo ");
                }
                buffer.append("labsessionid ");
                buffer.append(session.getLabSessionId());
                buffer.append(",");
            }
            catch (RuntimeException e)
            {
                // The loop goes on after a failure, so one response lists every failed assignment,
                // each entry ending in a comma.
                errors = true;
                buffer.append("Failed to add labsessionid : ");
                buffer.append(a.getLabSessionId());
                buffer.append(" for userid ");
                buffer.append(a.getUserId());
                buffer.append(" with error "+e.getMessage());
                buffer.append(",");
                LOG.error("Exception during message processing: ",e);
            }
        }

        if (errors)
        {
            // errors is true only after a failure entry ending in a comma was appended, so the
            // buffer is non-empty and its last character is that comma.
            buffer.deleteCharAt(buffer.length()-1);  // chop off trailing comma
            String errorMessage = buffer.toString();
            LOG.debug("ERRORs in NAM, rejecting it: "+errorMessage);
            throw new FailedMessageException(new NodeResponseMessage (StatusType.ERROR,errorMessage));
        }
        // Reached only when no assignment failed. With an empty list, nothing is queued and the OK
        // text is empty.
        performActiveDirectoryAddOrRemove(getLdapService(),getUserLabRecordService(),actions);
        return new NodeResponseMessage(StatusType.OK, buffer.toString());

    }

    /**
     * Static, with the services passed in as arguments. Actions run in list order, and an
     * exception from a directory call is not caught here, so it stops the remaining actions.
     */
    public static void performActiveDirectoryAddOrRemove(LDAPService ldapService,
                    UserLabRecordService userLabRecordService, List<ActiveDirectoryAction> actions)
    {
        LOG.debug("processing "+actions.size()+" active directory actions.");
        for (ActiveDirectoryAction a : actions)
        {
            switch (a.getType())
            {
                case ADD:
                    ldapService.createOrUpdateUser(a.getUser().getLoginName(),
                                                   a.getUser().getPseudonym(),
                                                   a.getLoginPassword());
                    break;
                case CLEANUP:
                    User u = a.getUserLabRecord().getUser();

                    // With no record service, the action's isRemove flag chooses between removing
                    // and disabling the user. With one, the user is removed only when
                    // userHasLabsAfterThis is false; otherwise nothing is done.
                    if (userLabRecordService == null)
                    {
                        if (a.isRemove())
                        {
                            ldapService.removeUser(u.getLoginName());
                        }
                        else
                        {
                            ldapService.disableUser(u.getLoginName(),a.getLabAdGroup());
                        }
                    }
                    else
                    {
                        // remove user if the have no more labs on or after this one.
                        if (!userLabRecordService.userHasLabsAfterThis(a.getUserLabRecord()))
                        {
                            ldapService.removeUser(u.getLoginName());
                        }
                    }
                    break;
                default:
                    // Any action type other than ADD and CLEANUP fails here instead of being
                    // skipped.
                    throw new RuntimeException("Code error. Implement case for " + a.getType());
            }
        }
    }

    public UserService getUserService()
    {
        return userService;
    }

    public void setUserService(UserService userService)
    {
        this.userService = userService;
    }

    public LabSessionService getLabSessionService()
    {
        return labSessionService;
    }

    public void setLabSessionService(LabSessionService labSessionService)
    {
        this.labSessionService = labSessionService;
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
