package de.bellero.filero.datasource;

/**
 * What an attribute of a class and an attribute of a record have in common.
 */
public interface FileroAttribute {

	String getName();

	/**
	 * This is the type of one value, also for multi-valued attributes.
	 */
	FileroDataType<?> getType();

	boolean isMultivalued();

}
