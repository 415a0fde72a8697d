package de.bellero.filero.datasource;

import java.util.List;

/**
 * A group of users of the data source.
 */
public interface FileroUserGroup extends FileroPrincipal {

	List<String> getUserNames();

	/**
	 * This replaces the whole member list; setUserGroup sends it as userNames.
	 */
	void setUserNames(List<String> userNames);

}
