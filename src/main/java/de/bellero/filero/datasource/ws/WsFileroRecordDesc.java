/*
 * Holds a record's ID, class name, parent, archive node and identifier as the web service
 * describes them, and serves as one item of a search result.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroSearchResult;

/**
 * A record descriptor as the web service answers it, also as a search result item.
 */
final class WsFileroRecordDesc implements FileroSearchResult.Item {

	private long id;
	private String fileroClassName;
	/**
	 * A boxed Long, so a record without a parent reads as null; the archive node ID below is a
	 * primitive long.
	 */
	private Long parentId;
	private long archiveNodeId;
	private String archiveNodePath;
	private String identifier;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getFileroClassName() {
		return fileroClassName;
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public long getArchiveNodeId() {
		return archiveNodeId;
	}

	@Override
	public String getArchiveNodePath() {
		return archiveNodePath;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

}
