package de.bellero.filero.datasource;

/**
 * Thrown when a search that should find at most one record finds several.
 */
public class FileroNonUniqueRecordException extends FileroException {

	private static final long serialVersionUID = 1L;

	/**
	 * The exception carries only a message; no cause is chained.
	 */
	public FileroNonUniqueRecordException(final String message) {
		super(message);
	}

}
