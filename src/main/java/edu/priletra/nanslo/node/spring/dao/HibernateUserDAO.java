/*
 * Looks up users by login name, and finds users who have messages created in a date range.
 */
package edu.priletra.nanslo.node.spring.dao;

import edu.priletra.nanslo.node.spring.model.User;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateUserDAO extends HibernateGenericDAO<User> implements UserDAO {

	@Override
	Class<User> componentClass() {
		return User.class;
	}

	@Override
	public User findByLoginName(String loginName) {
		Query q = getSession().createQuery("from "+componentClass().getSimpleName()+" u where u.loginName = :loginName");
		q.setString("loginName", loginName);
		// uniqueResult gives null when no user has this login name and throws if several do.
		return (User)q.uniqueResult();
	}


	@Override
	public Collection<User> findUsersWithMessages(Date start, Date end) {
		// distinct collapses the repeated rows the join produces for a user with several matching
		// messages; BETWEEN includes both ends, and results are sorted by login name.
		Query q = getSession().createQuery("select distinct u from "+componentClass().getSimpleName()+" u join u.messages m" +
				" where (m.dateCreated BETWEEN :start AND :end) order by u.loginName");
		q.setTimestamp("start", start);
		q.setTimestamp("end", end);
		List<User> results = q.list();
		return results;
	}

	
}
