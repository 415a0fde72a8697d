package de.bellero.filero.datasource;

/**
 * A user of the data source.
 */
public interface FileroUser extends FileroPrincipal {

	boolean isActive();

	/**
	 * The change takes effect only when the user is saved with setUser.
	 */
	void setActive(boolean active);

}
