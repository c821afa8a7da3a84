/*
 * Adds to the generic user service a DAO getter, lookup by login name and a find-or-create keyed
 * by id.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.UserDAO;
import edu.priletra.nanslo.node.spring.model.User;

public interface UserService extends GenericService<User> {
	public UserDAO getDao();

	public User findOrCreateUser(long userId, String loginName, String pseudonym);

	public User findUserByName(String loginName);
}
