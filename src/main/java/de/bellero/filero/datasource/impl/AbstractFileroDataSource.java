package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroDataSource;

import java.util.logging.Logger;

/**
 * Base for data sources: the data source itself is its only extension.
 */
public abstract class AbstractFileroDataSource implements FileroDataSource {

	@Override
	public <T> T getExtension(Class<T> type) {
		// Any type this data source is an instance of, including its own class, returns the data
		// source itself.
		return type.isInstance(this) ? type.cast(this) : null;
	}

	public Logger getLogger() {
		// The logger is named after the concrete subclass, not this base class.
		return Logger.getLogger(getClass().getName());
	}

}
