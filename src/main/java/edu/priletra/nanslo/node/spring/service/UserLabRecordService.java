package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;

import java.util.Date;
import java.util.List;

public interface UserLabRecordService extends GenericService<UserLabRecord> {

	public UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime);

	public UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime, Date lastTime);

	public UserLabRecord findLatestRecordAfterDate(User user, long labSessionId, Date now);
	
	/**
	 * Finds the user's latest lab record after the given date, or creates a new one
	 * when there is none or the latest one is over.
	 */
	public UserLabRecord findOrCreateUserLabRecordAfterDate(LabSession session, User user, Date now);

	/**
	 * Return true if the user has labs on or after the scheduled end of this user lab record's session.
	 * @param userLabRecord a user lab record. This remains unchanged by this method.
	 * @return true if the user has labs on or after the end of this user lab record
	 */
	public boolean userHasLabsAfterThis(UserLabRecord userLabRecord);

	public List<UserLabRecord> findUserLabRecords(User user, long labSessionId);
	
	/**
	 * A simpler interface to delete
	 */
	public void delete(UserLabRecord ulr);
	
	public boolean hasLabsOnOrAfter(long userId, Date start);
}
