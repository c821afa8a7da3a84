/*
 * Service contract for stored messages: save a node assignment message or a clean-up users message
 * together with its response, and expose the message DAO.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.MessageDAO;
import edu.priletra.nanslo.node.spring.message.CleanupUsersMessage;
import edu.priletra.nanslo.node.spring.message.NodeAssignmentMessage;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.model.Message;

public interface MessageService extends GenericService<Message> {
    void storeNodeAssignmentMessage(NodeAssignmentMessage message, NodeResponseMessage response);
    void storeCleanUpUsersMessage(CleanupUsersMessage message, NodeResponseMessage response);

    MessageDAO getDao();
}
