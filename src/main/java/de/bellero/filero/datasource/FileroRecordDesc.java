package de.bellero.filero.datasource;

/**
 * Describes a record without its values.
 */
public interface FileroRecordDesc {

	long getId();

	String getFileroClassName();

	/**
	 * Returns the ID of the parent record, or null if the record has none.
	 */
	Long getParentId();

	/**
	 * This is the ID of the node whose path getArchiveNodePath returns.
	 */
	long getArchiveNodeId();

	String getArchiveNodePath();

	String getIdentifier();

}
