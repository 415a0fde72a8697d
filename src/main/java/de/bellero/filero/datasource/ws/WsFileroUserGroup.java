package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroUserGroup;

import java.util.ArrayList;
import java.util.List;

final class WsFileroUserGroup implements FileroUserGroup {

	private long id;
	private String name;
	private List<String> userNames;

	/**
	 * A new group without users, not stored yet.
	 */
	WsFileroUserGroup(String name) {
		this.name = name;
		this.userNames = new ArrayList<>();
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getUserNames() {
		return userNames;
	}

	@Override
	public void setUserNames(List<String> userNames) {
		this.userNames = userNames;
	}

}
