/*
 * Implements user lookup and creation over the user DAO, and deletes a user's messages before
 * deleting the user. Find-or-create compares the id and the login name, and rejects a call where
 * they match different stored records.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.MessageDAO;
import edu.priletra.nanslo.node.spring.dao.UserDAO;
import edu.priletra.nanslo.node.spring.model.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserServiceImpl extends GenericServiceImpl<User, UserDAO>
		implements UserService {

	@Autowired
	private UserDAO dao;
	
	@Autowired
	private MessageDAO msgDao;

	@Override
	public UserDAO getDao() {
		return dao;
	}

	public void setDao(UserDAO dao) {
		this.dao = dao;
	}

	@Override
	public UserDAO dao() {
		return getDao();
	}
	
	@Override
	public User findOrCreateUser(long userId, String loginName, String pseudonym) {
		User user = findById(userId);
		if (user == null) {
			user = dao.findByLoginName(loginName);
			if (user == null) {
				user = new User();
				user.setId(userId);
				user.setLoginName(loginName);
				user.setPseudonym(pseudonym);
				user = create(user);
				return user;
			} else {
				// got create user object with loginName but not with user id
				throw new RuntimeException(
						"Cannot create user " + loginName + " with id=" + userId	+ ". A user record for '" + loginName + "' already exists with id " + user.getId());
			}
		} else if (! user.getLoginName().equals(loginName)) {
			// got create user object with userId but not with that loginName
			throw new RuntimeException(
					"Cannot create user " + loginName + " with id=" + userId	+ ". A user already exists with that id: " + user.getLoginName());
		}
		return user;
	}

	@Override
	public User findUserByName(String loginName) {
		return dao.findByLoginName(loginName);
	}

	@Override
	public int delete(long id) {
		// Messages for this user id are deleted before the user record, inside the same
		// transaction because the class is transactional.
		getMsgDao().deleteByUserId(id);
		return super.delete(id);
	}

	public MessageDAO getMsgDao() {
		return msgDao;
	}

	public void setMsgDao(MessageDAO msgDao) {
		this.msgDao = msgDao;
	}
}
