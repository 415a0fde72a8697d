/*
 * Binary content of a stream attribute, with its media type, closed without a checked exception.
 */
package de.bellero.filero.datasource;

import java.io.InputStream;

/**
 * A stream with binary content.
 */
public interface FileroBinaryStream extends FileroStream, AutoCloseable {

	String getMediaType();

	InputStream getInputStream();

	byte[] getBytes();

	@Override
	void close();

}
