/*
 * Adapts string-based and schema-based lookups to the overloads each concrete subclass supplies.
 * Locale tag strings are parsed into Locale objects and passed to the Locale-array caption and
 * screen info methods. Schema attribute lookups first check that the attribute belongs to this
 * class, then resolve it by name. Attributes compare and hash by their class name plus their
 * attribute name.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public abstract class AbstractFileroClass implements FileroClass {
	
	@Override
	public String getCaption(String... preferredLocales) {
		// Both checks run before parsing, so a null or empty tag array is rejected rather than
		// yielding an empty Locale array.
		ArgChecks.noNulls(preferredLocales, "preferredLocales");
		ArgChecks.notEmpty(preferredLocales, "preferredLocales");
		
		// Array order is kept, so the first tag stays the most preferred; for example "de-DE"
		// becomes a Locale with language "de" and country "DE".
		Locale[] locales = Stream.of(preferredLocales)
				.map(Locale::forLanguageTag)
				.toArray(Locale[]::new);
		return getCaption(locales);
	}

	@Override
	public Attribute<?> getAttribute(de.bellero.filero.datasource.FileroSchema.Attribute<?> attribute) {
		// Checking the owning class first means an attribute of another class that has the same
		// name is rejected, not resolved to this class's attribute.
		if (!getName().equals(attribute.fileroClass().name())) {
			String msg = "The FILERO class '%s' of the given attribute '%s' does not match this class '%s'.";
			msg = String.format(msg, attribute.fileroClass().name(), attribute.name(), getName());
			throw new IllegalArgumentException(msg);
		}
		return getAttribute(attribute.name());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Attribute<T> getAttribute(FileroSchema.SinglevaluedAttribute<T> attribute) {
		// Widening to the wildcard type makes the call pick the checked overload instead of
		// recursing into this one; the unchecked cast relies on the schema's type parameter
		// matching the attribute's value type.
		de.bellero.filero.datasource.FileroSchema.Attribute<?> attr = attribute;
		return (Attribute<T>) getAttribute(attr);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Attribute<List<T>> getAttribute(FileroSchema.MultivaluedAttribute<T> attribute) {
		// Multivalued attributes hold lists, so the result is cast to Attribute of List of T.
		de.bellero.filero.datasource.FileroSchema.Attribute<?> attr = attribute;
		return (Attribute<List<T>>) getAttribute(attr);
	}
	
	public static abstract class AbstractAttribute<T> implements FileroClass.Attribute<T> {
		
		@Override
		public String getCaption(String... preferredLocales) {
			ArgChecks.noNulls(preferredLocales, "preferredLocales");
			ArgChecks.notEmpty(preferredLocales, "preferredLocales");
			
			Locale[] locales = Stream.of(preferredLocales)
					.map(Locale::forLanguageTag)
					.toArray(Locale[]::new);
			return getCaption(locales);
		}
		
		@Override
		public String getScreenInfo(String... preferredLocales) {
			ArgChecks.noNulls(preferredLocales, "preferredLocales");
			ArgChecks.notEmpty(preferredLocales, "preferredLocales");
			
			Locale[] locales = Stream.of(preferredLocales)
					.map(Locale::forLanguageTag)
					.toArray(Locale[]::new);
			return getScreenInfo(locales);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The instanceof test lets attributes of different concrete subclasses be equal when
			// their class name and name match, which agrees with hashCode using the same two
			// values.
			if (!(obj instanceof AbstractAttribute))
				return false;
			AbstractAttribute<?> other = (AbstractAttribute<?>) obj;
			if (!getFileroClassName().equals(other.getFileroClassName()))
				return false;
			if (!getName().equals(other.getName()))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Both fields are combined as 31 * (31 * 1 + classHash) + nameHash, so swapping class
			// and attribute names gives a different hash.
			result = prime * result + getFileroClassName().hashCode();
			result = prime * result + getName().hashCode();
			return result;
		}
		
	}

}
