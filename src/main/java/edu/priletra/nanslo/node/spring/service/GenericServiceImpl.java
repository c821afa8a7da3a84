/*
 * Base class for entity services. Each generic operation forwards to the DAO that the subclass
 * returns from dao(). Each runs in a transaction that joins one already in progress or starts a
 * new one.
 */
package edu.priletra.nanslo.node.spring.service;

import edu.priletra.nanslo.node.spring.dao.GenericDAO;

import java.util.Collection;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public abstract class GenericServiceImpl<T, D extends GenericDAO<T>> implements
		GenericService<T> {

	public abstract D dao();

	@Transactional(readOnly=false,propagation=Propagation.REQUIRED)
	public Collection<T> findAll() {
		return dao().findAll();
	}

	/**
	 * Only the lookup by id is marked read-only; findAll is declared writable.
	 */
	@Transactional(readOnly=true,propagation=Propagation.REQUIRED)
	public T findById(long id) {
		return dao().findById(id);
	}

	@Transactional(readOnly=false,propagation=Propagation.REQUIRED)
	public void update(T instance) {
		dao().saveOrUpdate(instance);
	}

	@Transactional(readOnly=false,propagation=Propagation.REQUIRED)
	public T create(T instance) {
		return dao().create(instance);
	}

	@Transactional(readOnly=false,propagation=Propagation.REQUIRED)
	public int delete(long id) {
		// Returns the DAO's deleteById result unchanged.
		return dao().deleteById(id);
	}

}
