package de.bellero.filero.datasource;

import java.util.List;
import java.util.Locale;

/**
 * Describes a report template that can be run through FileroConnection.runReportTemplate by its
 * id.
 */
public interface FileroReportTemplate {

	long getId();

	String getName();

	/**
	 * Indicates whether this report template is currently active or inactive.
	 *
	 * @return <code>true</code> if this report template is active, otherwise
	 *         <code>false</code>.
	 */
	boolean isActive();

	/**
	 * Returns all locales of this report template.
	 */
	List<Locale> getLocales();

	/**
	 * Returns a translated name of this report template.
	 *
	 * @param locales
	 *            A collection of locales in order of preference.
	 */
	String getName(Locale... locales);

	/**
	 * Indicates if this report template is to be run asynchronously or not (i.e.,
	 * synchronously).
	 *
	 * @return <code>true</code> if this report template is asynchronous, otherwise
	 *         <code>false</code>.
	 */
	boolean isRunAsynchronously();

}
