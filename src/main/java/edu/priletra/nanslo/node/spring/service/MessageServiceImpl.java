/*
 * Saves a node message together with the node's response as one stored record. Each store method
 * skips messages with no entries. It resolves the user ids the message mentions through the user
 * DAO into a set linked to the record, and wraps the JSON forms of both messages into one JSON
 * text saved through the message DAO. The class-level @Transactional runs each public method in a
 * Spring transaction, so the user lookups and the insert share one transaction.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.MessageDAO;
import edu.priletra.nanslo.node.spring.dao.UserDAO;
import edu.priletra.nanslo.node.spring.message.CleanupUsersMessage;
import edu.priletra.nanslo.node.spring.message.NodeAssignment;
import edu.priletra.nanslo.node.spring.message.NodeAssignmentMessage;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.UserCleanup;
import edu.priletra.nanslo.node.spring.model.Message;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.utils.JSONLogUtil;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class MessageServiceImpl extends GenericServiceImpl<Message, MessageDAO>
    implements MessageService
{
    @Autowired
    private MessageDAO messageDao;

    @Autowired
    private UserDAO userDao;

    /**
     * Together with msgResponsePrefix and the closing "\n}", this yields {"request":\n<request
     * JSON>,\n"response":\n<response JSON>\n}, so the stored text is one JSON object whenever both
     * parts are valid JSON.
     */
    private final String msgRequestPrefix = "{\"request\":\n";
    private final String msgResponsePrefix = ",\n\"response\":\n";

    @Override
    public MessageDAO getDao()
    {
        return messageDao;
    }

    public void setDao(MessageDAO dao)
    {
        this.messageDao = dao;
    }

    public UserDAO getUserDao()
    {
        return userDao;
    }

    public void setUserDao(UserDAO userDao)
    {
        this.userDao = userDao;
    }

    @Override
    public MessageDAO dao()
    {
        return this.getDao();
    }

    @Override
    public void storeNodeAssignmentMessage(NodeAssignmentMessage nodeMessage,
                NodeResponseMessage nar)
    {
        // getAssignments() must not be null, and an empty list stores nothing at all, not even the
        // response.
        if (nodeMessage.getAssignments().size() > 0) // only store messages with assignments
        {
            Message messageToBeStored = new Message();

            // Get users
            Set<User> users = new HashSet<User>();
            for (NodeAssignment assignment : nodeMessage.getAssignments())
            {
                long userId = assignment.getUserId();
                // An id with no matching user is skipped rather than failing the store, and the
                // Set collapses repeats by User equality, so five assignments for two known users
                // link two users.
                User user = this.getUserDao().findById(userId);
                if (user != null)
                {
                    users.add(user);
                }
            }
            messageToBeStored.setUsers(users);

            // Build the message
            String json = JSONLogUtil.objectToJSON(nodeMessage);
            String json2 = JSONLogUtil.objectToJSON(nar);
            json = msgRequestPrefix + json + msgResponsePrefix + json2 + "\n}";
            messageToBeStored.setMessage(json);

            messageDao.create(messageToBeStored);
        }
    }

    @Override
    public void storeCleanUpUsersMessage(CleanupUsersMessage cleanupUsersMessage,
                NodeResponseMessage nar)
    {
        // Follows the same steps as storeNodeAssignmentMessage for cleanup messages: getUsers()
        // must not be null, and an empty list stores nothing.
        if (cleanupUsersMessage.getUsers().size() > 0) // only store messages with users to be cleaned up
        {
            Message messageToBeStored = new Message();

            // Get users
            Set<User> users = new HashSet<User>();
            for (UserCleanup userCleanup : cleanupUsersMessage.getUsers())
            {
                long userId = userCleanup.getUserId();
                User user = this.getUserDao().findById(userId);
                if (user != null)
                {
                    users.add(user);
                }
            }
            messageToBeStored.setUsers(users);

            // Build the message
            String json = JSONLogUtil.objectToJSON(cleanupUsersMessage);
            String json2 = JSONLogUtil.objectToJSON(nar);
            json = msgRequestPrefix + json + msgResponsePrefix + json2 + "\n}";
            messageToBeStored.setMessage(json);

            messageDao.create(messageToBeStored);
        }
    }
}
