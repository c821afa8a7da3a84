package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.UserLabRecord;

import java.util.Date;
import java.util.List;

public interface UserLabRecordDAO extends GenericDAO<UserLabRecord> {
    /**
     * Finds a {@link UserLabRecord} for log on time
     * 
     * @param loginName user login name
     * @param logonTime should be at or after the scheduled lab start time and
     *                  before the scheduled lab end time
     */
    UserLabRecord findRecordForUserOverlappingTime(String loginName, Date logonTime);

    /**
     * Finds a {@link UserLabRecord} whose lab runs at some time from loginTime to lastTime
     */
    UserLabRecord findRecordForUserOverlappingTime(String loginName, Date loginTime, Date lastTime);

    /**
     * Marks the user's lab record for the lab session as cleaned up
     */
    void setLabCleanedUp(Long userid, Long labSessionId);

    /**
     * Determine if the user has labs starting on or after the specified time.
     */
    boolean hasLabsOnOrAfter(Long userId, Date time);

    /**
     * @return user labs records for a user and a particular lab session
     */
    List<UserLabRecord> findUserLabRecords(Long userid, long labSessionId);

    /**
     * @return the last lab record in time, after the supplied time.
     */
    UserLabRecord findLatestUserLabRecordAfterDate(Long userid, long labSessionId, Date date);

    /**
     * @return the last lab record in time ending before the supplied time.
     */
    UserLabRecord findLatestUserLabRecordBeforeDate(Long userid, long labSessionId, Date date);

    /**
     * Deletes a user lab record.
     */
    void delete(UserLabRecord ulr);
}
