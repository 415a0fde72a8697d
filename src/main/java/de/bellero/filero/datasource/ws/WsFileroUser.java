/*
 * A user that starts active when created by name; its ID stays zero from the principal until
 * stored.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroUser;

final class WsFileroUser extends WsFileroPrincipal implements FileroUser {

	private boolean active;

	/**
	 * A new user, not stored yet.
	 */
	WsFileroUser(String name) {
		super(name);
		// New users are active until setActive(false) is called.
		this.active = true;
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
