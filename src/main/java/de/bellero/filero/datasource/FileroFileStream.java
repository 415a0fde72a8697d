package de.bellero.filero.datasource;

import java.io.InputStream;

/**
 * Represents a stream for reading file content in the FILERO archive.
 *
 * <ul>
 * <li>Is {@link AutoCloseable} to support the <i>try-with-resources</i> statement.</li>
 * </ul>
 *
 */
public interface FileroFileStream extends AutoCloseable {

	String getFileName();

	/**
	 * Returns the media type of the file as a string in the format &lt;type&gt;/&lt;subtype&gt;.
	 */
	String getMediaType();

	/**
	 * Returns an input stream to read the content of the file, for binary data (of unknown format).
	 *
	 * @see #getInputStream(boolean)
	 */
	default InputStream getInputStream() {
		// Binary is the default: calling this equals calling getInputStream(false).
		return getInputStream(false);
	}

	/**
	 * Returns an input stream to read the content of the file.
	 *
	 * @param text
	 *            indicates if the content is to be read as text (<code>true</code>) or as binary data
	 *            (<code>false</code>).
	 *
	 * @see #getInputStream()
	 */
	InputStream getInputStream(final boolean text);

}
