package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.UserLabRecordDAO;
import edu.priletra.nanslo.node.spring.model.LabComment;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.model.User;
import edu.priletra.nanslo.node.spring.model.UserLabRecord;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserLabRecordServiceImpl extends GenericServiceImpl<UserLabRecord, UserLabRecordDAO>
		implements UserLabRecordService {

	@Autowired
	private UserLabRecordDAO dao;

	public UserLabRecordDAO getDao() {
		return dao;
	}

	public void setDao(UserLabRecordDAO dao) {
		this.dao = dao;
	}

	@Override
	public UserLabRecordDAO dao() {
		return getDao();
	}

	@Override
	public UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime) {
		return dao.findRecordForUserOverlappingTime(loginName, loginTime);
	}

	@Override
	public UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime, Date lastTime) {
		return dao.findRecordForUserOverlappingTime(loginName, loginTime, lastTime);
	}

	@Override
	public UserLabRecord findLatestRecordAfterDate(User user, long labSessionId, Date now) {
		return dao.findLatestUserLabRecordAfterDate(user.getId(), labSessionId, now);
	}

	@Override
	public List<UserLabRecord> findUserLabRecords(User user, long labSessionId) {
		return dao.findUserLabRecords(user.getId(), labSessionId);
	}

	@Override
	/**
	 * Finds the user's latest lab record after the given date, or creates a new one
	 * when there is none or the latest one is over.
	 */
	public UserLabRecord findOrCreateUserLabRecordAfterDate(LabSession session, User user, Date now) {
		UserLabRecord record = findLatestRecordAfterDate(user, session.getLabSessionId(), now);

		// if a record exists, check to see if session is current.
		// If so, return it. If not, we will reuse that one below.
		if (record != null && record.getLabSession().getId().equals(session.getId()))
			return record;

		// if there is no latest record for this user, or if the
		//  record we have is 'over' then create a new one
		if (record == null || record.getLabSession().getScheduledLabEndTime().before(now)) {
			// create new user lab record.
			record = new UserLabRecord(null, session, user, null, null, new LabComment[] {});
			dao.create(record);
		}
		return record;
	}

	/**
	 * Return true if the user has labs on or after the scheduled end of this user lab record's session.
	 * @param userLabRecord a user lab record. This remains unchanged by this method.
	 * @return true if the user has labs on or after the end of this user lab record
	 */
	@Override
	public boolean userHasLabsAfterThis(UserLabRecord userLabRecord) {
		return dao.hasLabsOnOrAfter(userLabRecord.getUser().getId(), userLabRecord.getLabSession().getScheduledLabEndTime());
	}

	@Override
	public int delete(long id) {
		UserLabRecord ulr = findById(id);
		if (ulr == null)
			return 0;
		delete(ulr);
		return 1;
	}
	
	/**
	 * A simpler interface to delete
	 */
	@Override
	public void delete(UserLabRecord ulr) {
		getDao().delete(ulr);
	}

	@Override
	public boolean hasLabsOnOrAfter(long userId, Date start) {
		return getDao().hasLabsOnOrAfter(userId, start);
	}


}
