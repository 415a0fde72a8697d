/*
 * Reports the signed-in user's name and the server version the web service answered.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroSystemInformation;

final class WsFileroSystemInformation implements FileroSystemInformation {

	private String userName;
	private String serverVersion;

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getServerVersion() {
		return serverVersion;
	}

}
