package de.bellero.filero.datasource;

/**
 * The value of a stream attribute: a reference to the stream of a stored record, direct access to
 * its content, or both.
 */
public interface FileroStream {

	boolean isReference();

	boolean isDataAccess();

	boolean isEmpty();

	/**
	 * Together with getAttributeName, this names the stored stream that a reference points to.
	 */
	long getRecordId();

	String getAttributeName();

	String getFileName();

}
