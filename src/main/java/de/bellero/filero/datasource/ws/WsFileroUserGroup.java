/*
 * A user group holding its members' names, starting with an empty list when created by name.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroUserGroup;

import java.util.ArrayList;
import java.util.List;

final class WsFileroUserGroup extends WsFileroPrincipal implements FileroUserGroup {

	private List<String> userNames;

	/**
	 * A new group without users, not stored yet.
	 */
	WsFileroUserGroup(String name) {
		super(name);
		this.userNames = new ArrayList<>();
	}

	@Override
	public List<String> getUserNames() {
		// Returns the list itself, so a caller's changes to it change the group.
		return userNames;
	}

	@Override
	public void setUserNames(List<String> userNames) {
		// Stores the given list as it is, without copying it.
		this.userNames = userNames;
	}

}
