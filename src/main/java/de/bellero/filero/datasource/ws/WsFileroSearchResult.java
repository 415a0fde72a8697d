/*
 * Holds a search result's hit count and its record descriptors, and lists their IDs.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroSearchResult;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

final class WsFileroSearchResult implements FileroSearchResult {

	/**
	 * Held apart from items and not derived from their count.
	 */
	private int hits;
	private List<WsFileroRecordDesc> items;

	@Override
	public int getHits() {
		return hits;
	}

	@Override
	public List<Item> getItems() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public List<Long> getIds() {
		// The IDs keep the order of the items.
		return items.stream().map(Item::getId).collect(Collectors.toList());
	}

}
