package de.bellero.filero.datasource;

import java.util.List;

/**
 * The records that a search found.
 */
public interface FileroSearchResult {

	int getHits();

	List<Item> getItems();

	List<Long> getIds();

	/**
	 * A record that a search found.
	 */
	interface Item extends FileroRecordDesc {
	}

}
