package de.bellero.filero.datasource;

/**
 * A user or a user group.
 */
public interface FileroPrincipal {

	/**
	 * setUser and setUserGroup send this ID together with the name.
	 */
	long getId();

	String getName();

}
