/*
 * Data access for Message entities, adding a per-user time-range lookup and deletion by user id.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.Message;

import java.util.Date;
import java.util.List;

public interface MessageDAO extends GenericDAO<Message> {

    List<Message> findByUserIdAndTimeRange(Long userId, Date startTime, Date endTime);

    void deleteByUserId(long userId);
}
