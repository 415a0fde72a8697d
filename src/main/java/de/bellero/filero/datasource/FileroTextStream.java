package de.bellero.filero.datasource;

import java.io.Reader;

/**
 * A stream with text content.
 */
public interface FileroTextStream extends FileroStream {

	Reader getReader();

	/**
	 * This returns the whole text at once; the web-service connection decodes it as UTF-8.
	 */
	String getString();

}
