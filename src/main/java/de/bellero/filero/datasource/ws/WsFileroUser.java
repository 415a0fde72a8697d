package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroUser;

final class WsFileroUser implements FileroUser {

	private long id;
	private String name;
	private boolean active;

	/**
	 * A new user, not stored yet.
	 */
	WsFileroUser(String name) {
		this.name = name;
		this.active = true;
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
	public boolean isActive() {
		return active;
	}

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

}
