/*
 * Declares the create, read, update, delete and flush operations shared by each entity DAO shown
 * here.
 */
package edu.priletra.nanslo.node.spring.dao;

import java.util.Collection;

public interface GenericDAO<T> {

	public Collection<T> findAll();

	public T findById(Long id);

	public T saveOrUpdate(T instance);

	public T create(T instance);

	public int deleteById(Long id);
	
	public int delete(Long id);

	public void flush();
}
