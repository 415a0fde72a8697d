package de.bellero.filero.datasource;

import de.bellero.filero.datasource.ext.Extensible;

/**
 * A FILERO data source hands out connections to the archive.
 */
public interface FileroDataSource extends Extensible {

	/**
	 * Opens a new connection; the caller closes it.
	 */
	FileroConnection getConnection() throws FileroException;

}
