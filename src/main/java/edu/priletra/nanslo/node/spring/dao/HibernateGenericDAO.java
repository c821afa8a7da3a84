/*
 * Implements the generic DAO operations with Hibernate, using the session bound to the current
 * context through the injected SessionFactory. Subclasses supply only the entity class, and its
 * simple name is used as the entity name in the HQL strings. getCurrentSession needs a session
 * already bound to the context, usually by a surrounding transaction, so these methods must run
 * inside one.
 */
package edu.priletra.nanslo.node.spring.dao;

import java.util.Collection;
import java.util.TimeZone;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class HibernateGenericDAO<T> implements GenericDAO<T> {
	@Autowired
    SessionFactory sessionFactory;
	
	static {
		// Runs once when the class loads and changes the default time zone for the whole JVM, not
		// only for DAOs, so every Date formatted or parsed afterwards uses UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}
	
	abstract Class<T> componentClass();
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@Override
    public Collection<T> findAll() {
    	Collection<T> results = getSession().createQuery("from " + componentClass().getSimpleName()).list();
        return results;
    }
    
	@SuppressWarnings("unchecked")
	@Override
	public T findById(Long id) {
		T result = (T) getSession().get(componentClass(), id);
		return result;
	}

	@Override
    public T saveOrUpdate(T instance) {
       getSession().saveOrUpdate(instance);
       return instance;
    }
	
	@Override
    public T create(T instance) {
       getSession().save(instance);
       return instance;
    }

	@Override
	public int deleteById(Long id) {
		// Bulk HQL delete: it skips objects already loaded in the session and any mapped cascades,
		// and returns the number of rows removed.
		Query q = getSession().createQuery("delete from "+componentClass().getSimpleName()+" where id = " + id);
		return q.executeUpdate();
	}
	
	@Override
	public int delete(Long id) {
		// Loads the entity first so that Hibernate's mapped delete handling applies; returns 1 if
		// the entity existed and 0 if it did not.
		T thing = findById(id);
		if (thing != null) {
			getSession().delete(thing);
			return 1;
		} 
		return 0;
	}

	@Override
	public void flush() {
	    getSession().flush();
	}

	/**
	 * Retrieve the current session.
	 * 
	 * @return current session
	 */
	public Session getSession() {
		return getSessionFactory().getCurrentSession();
	}
	
}
