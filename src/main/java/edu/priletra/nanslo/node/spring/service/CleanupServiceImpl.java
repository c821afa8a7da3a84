/*
 * Cleans up user accounts when lab sessions end or are cancelled. cleanupUsers loops over the
 * requests and passes a shared text buffer and action list to cleanupUser. cleanupUser uses
 * determineUserLabRecordForCleanup to pick the user lab record, queues a directory
 * remove-or-disable action, and then deletes the record or marks it cleaned up. Directory actions
 * are applied only after every request succeeds. Any failure throws FailedMessageException, which
 * rolls back the database changes.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.LabDataDAO;
import edu.priletra.nanslo.node.spring.dao.LabSessionDAO;
import edu.priletra.nanslo.node.spring.dao.UserDAO;
import edu.priletra.nanslo.node.spring.dao.UserLabRecordDAO;
import edu.priletra.nanslo.node.spring.message.NodeResponseMessage;
import edu.priletra.nanslo.node.spring.message.StatusType;
import edu.priletra.nanslo.node.spring.message.UserCleanup;
import edu.priletra.nanslo.node.spring.model.ActiveDirectoryAction;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;
import edu.priletra.nanslo.node.utils.StackHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class CleanupServiceImpl implements CleanupService {
	
	private static Logger LOG= Logger.getLogger(StackHelper.callerClass());
	
	@Autowired
	LDAPService ldap;
	
	@Autowired
	UserDAO userDao;
	
	@Autowired
	LabSessionDAO labDao;
	
	@Autowired
	LabDataDAO labDataDao;

	@Autowired
	UserLabRecordDAO userLabDao;

	/**
	 * FailedMessageException is itself a RuntimeException, and Spring applies the closest matching
	 * rule. So that exception rolls back, while other runtime exceptions commit.
	 */
	@Override
	@Transactional(
			propagation=Propagation.REQUIRED,
			rollbackFor=FailedMessageException.class,
			noRollbackFor=RuntimeException.class)
	public NodeResponseMessage cleanupUsers(List<UserCleanup> users,
			long timeNow) {
		// Lab data files are purged first, and any error is only logged, so a purge failure never
		// blocks user cleanup.
		try {
			getLabDataDao().deleteLabDataFiles(new Date(System.currentTimeMillis()-129600000L)); // 36 hours
		}
		catch(Throwable t) {
			LOG.error("Error deleting lab data files:", t);
		}
		// A null list is a no-op, but an empty list still runs the loop and returns OK with an
		// empty message.
		if (users==null) {
			LOG.debug("Received empty cleanup message");
			return new NodeResponseMessage(StatusType.OK, "Empty cleanup message processed!");
		}
		LOG.debug("Received cleanup message with " + users.size()+ " users");
		boolean success = true;
		StringBuffer buffer = new StringBuffer();
		List<ActiveDirectoryAction> actions = new ArrayList<ActiveDirectoryAction>();
		// Every request is processed even after a failure, so the reply lists each problem.
		for (UserCleanup u : users) {
			if (!cleanupUser(u, buffer, actions)) {
				success = false;
			}
		}
		// Directory actions run only when all users succeeded, so a partly failed batch never
		// touches Active Directory. On failure the exception carries the accumulated text.
		if (success) {
			NodeAssignmentServiceImpl.performActiveDirectoryAddOrRemove(getLdap(), null, actions);
			return new NodeResponseMessage(StatusType.OK, buffer.toString());
		}
		else {
			throw new FailedMessageException(new NodeResponseMessage(StatusType.ERROR, buffer.toString()));
		}		
	}

	/**
	 * Appends a comma-terminated result to buffer and queues the directory action in actions for
	 * the caller to apply. Returns false for an unknown user or when no matching record is found.
	 */
	public boolean cleanupUser(UserCleanup u, StringBuffer buffer, List<ActiveDirectoryAction> actions) {
		Date now = new Date();
		// user
		User user = getUserDao().findById(u.getUserId());
		if (user==null) {
			LOG.debug("Cleanup message for invalid userid "+u.getUserId());			
			buffer.append("FAIL: userid ");
			buffer.append(u.getUserId());
			buffer.append(" does not exist,");
			return false;
		}
		// determine lab session
		UserLabRecord ulr = determineUserLabRecordForCleanup(u, now, user);
		LOG.debug("Cleanup message for userid "+u.getUserId() + " user " + user.getLoginName() + " userlabrecord is " + ulr);			
		if (ulr!=null) {
			// If the user has any lab at or after this session's scheduled end, the account is
			// only disabled and removed from the session's group; otherwise it is removed
			// entirely.
			boolean hasLaterLabs = getUserLabDao().hasLabsOnOrAfter(user.getId(), ulr.getLabSession().getScheduledLabEndTime());
			ActiveDirectoryAction ada = new ActiveDirectoryAction(ulr);
			if (!hasLaterLabs) {
				ada.setRemove(true);
				buffer.append("User ");
				buffer.append(user.getLoginName());
				buffer.append(" has been removed from Active Directory");
				LOG.debug("user has no labs after this lab");			
			}
			else {
				LOG.debug("user has labs after this lab, just disabling");			
				ada.setRemove(false);
				buffer.append("User ");
				buffer.append(user.getLoginName());
				buffer.append(" has been disabled until a later time");
				buffer.append(" and removed from group ");
				buffer.append(ulr.getLabSession().getAdGroup());
			}
			actions.add(ada);
			// mark cleaned up
			if (u.isRemove()) {
				getUserLabDao().delete(ulr);
				buffer.append(" and has been removed from node database");
			}
			else {
				getUserLabDao().setLabCleanedUp(user.getId(), ulr.getLabSession().getId());
			}
			buffer.append(",");						
			return true;
		}
		else {
			// "future" or "past" matches the search that determineUserLabRecordForCleanup ran for
			// this kind of request.
			buffer.append("FAIL: a "+(u.isRemove()?"future":"past")+" session for Labsessionid ");
			buffer.append(u.getLabSessionId());
			buffer.append(" does not exist for user " + user.getLoginName() + ",");
			return false;
		}
	}

	/**
	 * Determines the UserLabRecord to clean up.
	 * If this is a session that is being removed from Node, we only return a session scheduled after "now".
	 * If this is a session just being completed, we return the last session with that session id before now.
	 */
	public UserLabRecord determineUserLabRecordForCleanup(UserCleanup u,
			Date now, User user) {
		UserLabRecord ulr;
		// user lab record, but the lab can be over; use now+a lot for that one
		if (u.isRemove()) {
			// The last day that MySQL's DATETIME holds means no upper bound, so future sessions can be found.
			ulr = getUserLabDao().findLatestUserLabRecordBeforeDate(user.getId(), u.getLabSessionId(), java.sql.Timestamp.valueOf("9999-12-31 00:00:00"));
			if (ulr!=null) {
				// Only the latest match is checked, and any earlier record started even sooner. So
				// once that one has started, nothing can be removed.
				if (ulr.getLabSession().getScheduledLabStartTime().before(now)) {
					ulr = null;
				} else {
					LOG.info(String.format("Removing user lab session for user %s on lab session id %d ",user.getLoginName(),u.getLabSessionId()));
				}
			}
		} else {
			// normal cleanup: earlier than now
			ulr = getUserLabDao().findLatestUserLabRecordBeforeDate(user.getId(), u.getLabSessionId(), now);
		}
		return ulr;
	}

	/**
	 * Every collaborator call goes through these getters, so a dependency replaced by a setter
	 * takes effect immediately.
	 */
	public LDAPService getLdap() {
		return ldap;
	}

	public void setLdap(LDAPService ldap) {
		this.ldap = ldap;
	}

	public UserDAO getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDAO userDao) {
		this.userDao = userDao;
	}

	public UserLabRecordDAO getUserLabDao() {
		return userLabDao;
	}

	public void setUserLabDao(UserLabRecordDAO userLabDao) {
		this.userLabDao = userLabDao;
	}

	public LabDataDAO getLabDataDao() {
		return labDataDao;
	}

	public void setLabDataDao(LabDataDAO labDataDao) {
		this.labDataDao = labDataDao;
	}

	public LabSessionDAO getLabDao() {
		return labDao;
	}

	public void setLabDao(LabSessionDAO labDao) {
		this.labDao = labDao;
	}

}
