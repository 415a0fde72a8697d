package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.impl.AbstractFileroDataSource;

import java.net.URI;
import java.net.http.HttpClient;

/**
 * Data source of an archive server reached through its web service (JSON over HTTP).
 */
public class WebServiceFileroDataSource extends AbstractFileroDataSource {

	final URI url;
	final String userName;
	final String password;
	final HttpClient httpClient = HttpClient.newHttpClient();

	/**
	 * @param url the web service's address, such as {@code http://localhost:8090/}
	 */
	public WebServiceFileroDataSource(String url, String userName, String password) {
		// The trailing slash makes relative paths resolve below the given path. Without it,
		// URI.resolve would replace the last path segment.
		this.url = URI.create(url.endsWith("/") ? url : url + "/");
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Signs in and returns the connection of the new session.
	 */
	@Override
	public FileroConnection getConnection() throws FileroException {
		return new WebServiceFileroConnection(this);
	}

}
