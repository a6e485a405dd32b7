package com.dalvato.service;

import java.util.List;

/**
 * A component which brings database components to {@link CoreDatabaseProvider}.
 */
public interface IDatabaseProviderComponent
{
	/**
	 * @return the database components of this component, or null.
	 */
	List<IDatabaseComponent> getDatabaseComponents();
}
