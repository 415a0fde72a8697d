/*
 * Returns the FILERO class names of a catalog; the getter hands out the field's own list, so
 * callers share it.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroCatalog;

import java.util.List;

/**
 * The list comes back as it is, without a copy or a wrapper.
 */
final class WsFileroCatalog implements FileroCatalog {

	private List<String> fileroClassNames;

	@Override
	public List<String> getFileroClassNames() {
		return fileroClassNames;
	}

}
