package de.bellero.filero.datasource;

/**
 * Holder of the schema types that a calling program implements (enums or records fit) to name
 * classes, archive nodes and attributes in a typed way.
 */
public interface FileroSchema {

	interface Class {
		String name();
	}

	interface ArchiveNode {
		long id();
	}

	/**
	 * @param <T> the type of one value of the attribute
	 */
	interface Attribute<T> {
		Class fileroClass();

		/**
		 * exactSearch sends this name as the key of the exact value.
		 */
		String name();

		/**
		 * This is the type of one value; for a multi-valued attribute each element has it, and
		 * exactSearch formats by it.
		 */
		FileroDataType<T> type();
	}

	interface SinglevaluedAttribute<T> extends Attribute<T> {
	}

	interface MultivaluedAttribute<T> extends Attribute<T> {
	}

	interface ReferenceAttribute<T> extends Attribute<T> {
	}

	interface SinglevaluedReferenceAttribute<T> extends SinglevaluedAttribute<T>, ReferenceAttribute<T> {
	}

	interface MultivaluedReferenceAttribute<T> extends MultivaluedAttribute<T>, ReferenceAttribute<T> {
	}

}
