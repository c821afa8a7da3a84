/*
 * Data access for User entities, adding login-name lookup and a search for users having messages
 * within a time range.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.User;

import java.util.Collection;
import java.util.Date;

public interface UserDAO extends GenericDAO<User> {
    User findByLoginName(String loginName);

    Collection<User> findUsersWithMessages(Date startTime, Date endTime);
}
