package de.bellero.filero.datasource;

/**
 * Whether a search covers only the current versions of records or all of their versions.
 */
public enum FileroSearchType {
	/**
	 * Gson sends the constant by its name as the searchType parameter.
	 */
	CURRENT_VERSION,
	ALL_VERSIONS
}
