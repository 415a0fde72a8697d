/*
 * Describes a report template whose names per locale arrive as a JSON object keyed by language
 * tag.
 */
package de.bellero.filero.datasource.ws;

import com.google.gson.JsonObject;

import de.bellero.filero.datasource.FileroReportTemplate;
import de.bellero.filero.datasource.impl.FileroI10nUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class WsFileroReportTemplate implements FileroReportTemplate {

	private long id;
	private String name;
	/** Language tag to name. */
	private JsonObject names;
	private boolean active;
	private boolean runAsynchronously;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * A new list on each call, in the order of the converted map's key set.
	 */
	@Override
	public List<Locale> getLocales() {
		return new ArrayList<>(WebServiceFileroConnection.byLocale(names).keySet());
	}

	@Override
	public String getName(Locale... locales) {
		return FileroI10nUtils.getTranslation(WebServiceFileroConnection.byLocale(names), locales);
	}

	@Override
	public boolean isRunAsynchronously() {
		return runAsynchronously;
	}

}
