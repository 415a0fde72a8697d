package de.bellero.filero.datasource.ext;

/**
 * An object that can hand out extensions of a given type.
 */
public interface Extensible {

	/**
	 * Returns the extension of the given type, or null if there is none.
	 */
	<T> T getExtension(Class<T> type);

}
