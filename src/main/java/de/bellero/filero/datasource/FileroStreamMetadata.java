package de.bellero.filero.datasource;

/**
 * The file behind a stream item.
 */
public interface FileroStreamMetadata {

	/**
	 * getStreamMetadata fetches this without the stream content.
	 */
	String getFileName();

	String getMediaType();

	long getSize();

}
