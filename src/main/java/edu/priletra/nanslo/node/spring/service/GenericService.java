/*
 * Basic entity contract: list all, find by numeric id, save, create and delete by id.
 */
package edu.priletra.nanslo.node.spring.service;

import java.util.Collection;

public interface GenericService<T> {

	Collection<T> findAll();

	T findById(long id);

	void update(T instance);

	T create(T instance);

	int delete(long id);

}
