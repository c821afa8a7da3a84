/*
 * Contract for managing directory accounts and groups: creating or updating users, enabling them
 * for a time window within a group, disabling or removing them, and creating and querying groups
 * and their base paths. CleanupServiceImpl passes it to
 * NodeAssignmentServiceImpl.performActiveDirectoryAddOrRemove.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.security.model.LDAPUserInfo;

import java.util.Date;
import java.util.List;

public interface LDAPService {
	public void createOrUpdateUser(String loginName, String pseudonym, String password);
	public void enableUserForTimeAndGroup(String username, Date start, Date end, String groupName);
	public void disableUser(String username, String groupName);
	public boolean removeUser(String name);
	public List<LDAPUserInfo> getAllUsersFromLDAP();
	public String createGroup(String groupName);
	public List<String> allGroupNames();
	public boolean verifyValidPassword(String loginName, String pseudonym, String loginPassword);
	public boolean userIsInGroup(String userName, String groupName);
	public String getGroupDnPath();
	public void createGroupDnPath();	
	public void createUserDnPath();	
	public String groupExists(String groupName);
}
