package de.bellero.filero.datasource;

import java.util.List;

/**
 * The classes of a data source.
 */
public interface FileroCatalog {

	/**
	 * This holds only names; a connection's getFileroClass gives each class's definition.
	 */
	List<String> getFileroClassNames();

}
