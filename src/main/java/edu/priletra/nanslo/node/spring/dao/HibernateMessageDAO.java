/*
 * Finds messages linked to a user within a creation-date range, and removes all messages linked to
 * a user.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateMessageDAO extends HibernateGenericDAO<Message> implements MessageDAO {

	@Override
	Class<Message> componentClass() {
		return Message.class;
	}

	
	@Override
	public List<Message> findByUserIdAndTimeRange(Long userId, Date start, Date end) {
		List<Message> results = new ArrayList<Message>();
		// The join through the message's users collection keeps only messages linked to the given
		// user; each matched entity is passed to a Message constructor.
		Query q = getSession().createQuery(
				"select new "+Message.class.getCanonicalName()+
				"(r) from " + componentClass().getSimpleName() + 
				" r join r.users u where (u.id = :userid) AND (r.dateCreated BETWEEN :start AND :end)");
		q.setLong("userid", userId);
		q.setTimestamp("start", start);
		q.setTimestamp("end", end);
		results = q.list();
		return results;
	}

	// Deletes every message linked to the user, one at a time.
	@Override
	public void deleteByUserId(long userId) {

		// The range runs from the epoch to the end of 9999 so that it catches every stored date.
		// The end timestamp is parsed in the default time zone, which the base class sets to UTC.
		// Each message is then removed by a bulk delete on its id.
		List<Message> messages = findByUserIdAndTimeRange(userId, new Date(0), java.sql.Timestamp.valueOf("9999-12-31 00:00:00"));
		for (Message m : messages) {
			deleteById(m.getId());
		}
	}

}
