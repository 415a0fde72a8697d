package de.bellero.filero.datasource;

/**
 * Information about the signed-in user and the server.
 */
public interface FileroSystemInformation {

	/**
	 * This is the name of the user the connection signed in as.
	 */
	String getUserName();

	String getServerVersion();

}
