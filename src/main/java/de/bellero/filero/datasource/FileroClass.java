package de.bellero.filero.datasource;

import java.util.List;
import java.util.Locale;

/**
 * Definition of a FILERO class: its name, captions and attributes.
 */
public interface FileroClass {

	String getName();

	/**
	 * Returns the caption in the first of the preferred locales that has one, or null.
	 */
	String getCaption(Locale... preferredLocales);

	/**
	 * @param preferredLocales language tags such as "de-DE"
	 * @see #getCaption(Locale...)
	 */
	String getCaption(String... preferredLocales);

	/**
	 * Returns the attribute with the given name, or null if this class has none.
	 */
	Attribute<?> getAttribute(String name);

	Attribute<?> getAttribute(FileroSchema.Attribute<?> attribute);

	<T> Attribute<T> getAttribute(FileroSchema.SinglevaluedAttribute<T> attribute);

	<T> Attribute<List<T>> getAttribute(FileroSchema.MultivaluedAttribute<T> attribute);

	List<Attribute<?>> getAttributes();

	/**
	 * Definition of an attribute of a class.
	 *
	 * @param <T> the type of the attribute's value (a list for multi-valued attributes)
	 */
	interface Attribute<T> extends FileroAttribute {

		/**
		 * This is the name of the class that defines this attribute.
		 */
		String getFileroClassName();

		String getCaption(Locale... preferredLocales);

		String getCaption(String... preferredLocales);

		String getScreenInfo(Locale... preferredLocales);

		String getScreenInfo(String... preferredLocales);

		boolean isRequired();

	}

	/**
	 * Definition of a stream attribute, holding either binary or text content.
	 */
	interface StreamAttribute extends Attribute<FileroStream> {

		/**
		 * True means binary content and false means text content.
		 */
		boolean isBinaryStream();

	}

}
