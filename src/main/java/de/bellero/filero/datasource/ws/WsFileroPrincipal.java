package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroPrincipal;

/**
 * What users and groups of the web service have in common.
 */
abstract class WsFileroPrincipal implements FileroPrincipal {

	/**
	 * The constructor leaves it at 0, and this class has no setter for it.
	 */
	private long id;
	private String name;

	/**
	 * A new principal, not stored yet.
	 */
	WsFileroPrincipal(String name) {
		this.name = name;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

}
