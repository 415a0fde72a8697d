package de.bellero.filero.datasource;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Represents the data of a single (typed) FILERO record.<br>
 * Objects of that type occur as method parameters and return values in interface {@link FileroConnection}.
 * <p>
 * The FILERO record is either newly created or a replica of a FILERO record fetched from the
 * FILERO archive using the {@link FileroConnection} interface.
 */
public interface FileroRecord extends FileroRecordDesc, Serializable {

	@Override
	long getId();

	boolean isNew();

	void setTemporaryId(long id);

	void setTemporaryIdentifier(String identifier);

	boolean isChanged();

	/**
	 * Indicates whether this record has been changed or is new.
	 */
	default boolean isDirty() {
		// A new record counts as dirty even if no attribute has changed, so it is written on save
		// anyway.
		return isChanged() || isNew();
	}

	boolean isIgnoreIdenticalChanges();

	/**
	 * Sets whether changes that set a value identical to the current one are to be ignored.
	 *
	 * @param ignoreDuplicates
	 *            <code>true</code> to ignore identical changes, <code>false</code> to keep them.
	 */
	void setIgnoreIdenticalChanges(boolean ignoreDuplicates);

	@Override
	String getFileroClassName();

	/**
	 * Indicates if this record has a FILERO class that either equal to the given class or subclass
	 * thereof.
	 *
	 * @param clazz
	 *            The class to compare with.
	 * @return <code>true</code> if this record has the given class or a subclass thereof, otherwise
	 *         <code>false</code>.
	 */
	boolean isFileroClass(FileroSchema.Class clazz);

	boolean hasParent();

	@Override
	Long getParentId();

	/**
	 * Sets the ID of the parent record (possibly <code>null</code>).
	 */
	void setParentId(Long parentId);

	@Override
	long getArchiveNodeId();

	/**
	 * Sets the ID of the archive node which shall contain this record after the record is stored in the
	 * archive.
	 *
	 * @param archiveNodeId
	 *            the ID of the archive node.
	 * @see #getArchiveNodeId()
	 */
	void setArchiveNodeId(Long archiveNodeId);

	/**
	 * Sets the target archive node for this record after storing it in the archive. See
	 * {@link #setArchiveNodeId(Long)} for more details.
	 *
	 * @see #setArchiveNodeId(Long)
	 */
	default void setArchiveNodeId(final FileroSchema.ArchiveNode archiveNode) {
		// Throws NullPointerException when archiveNode is null; pass a null id to the Long
		// overload instead.
		setArchiveNodeId(archiveNode.id());
	}

	@Override
	String getArchiveNodePath();

	/**
	 * Changes the path of the target archive node for this record after storing it in the archive. See
	 * {@link #setArchiveNodeId(Long)} for more details.
	 *
	 * @param archiveNodePath
	 *            the full path of the target archive node
	 * @see #setArchiveNodeId(Long)
	 */
	void setArchiveNodePath(String archiveNodePath);

	@Override
	String getIdentifier();

	/**
	 * Returns the version of this record.
	 */
	long getVersion();

	boolean isDeleted();

	Instant getCreatedOn();

	String getCreatedBy();

	Instant getLastModifiedOn();

	String getLastModifiedBy();

	/**
	 * Returns the names of all attributes that are part of this record.
	 *
	 * @return The attribute names.
	 */
	List<String> getAttributeNames();

	/**
	 * Returns the attribute accessor for the given attribute name.
	 *
	 * @param attr
	 *            The attribute's name.
	 * @return The corresponding attribute.
	 */
	Attribute getAttribute(String attr);

	/**
	 * Returns the attribute accessor for the given attribute definition.
	 *
	 * @param attrDef
	 *            The attribute's definition.
	 * @return The corresponding attribute.
	 */
	Attribute getAttribute(FileroSchema.Attribute<?> attrDef);

	/**
	 * Returns the attributes of this record.
	 *
	 * @return The attributes.
	 */
	List<Attribute> getAttributes();

	<T> T get(FileroSchema.SinglevaluedAttribute<T> attr) throws FileroException;

	<T> void set(FileroSchema.SinglevaluedAttribute<T> attr, T value) throws FileroException;

	/**
	 * Gets the value of the attribute, applies the given value updater, and sets the computed (new)
	 * value of the attribute.
	 */
	default <T> void update(final FileroSchema.SinglevaluedAttribute<T> attrDef, final UnaryOperator<T> valueUpdater)
			throws FileroException {
		// This is a read, compute and write sequence with no locking, so a change made between get
		// and set is overwritten. The updater may receive null and may return null.
		T value = get(attrDef);
		value = valueUpdater.apply(value);
		set(attrDef, value);
	}

	<T> List<T> get(FileroSchema.MultivaluedAttribute<T> attr) throws FileroException;

	<T> void set(FileroSchema.MultivaluedAttribute<T> attr, List<T> values) throws FileroException;

	/**
	 * Gets the values of the attribute, applies the given values updater, and sets the computed (new)
	 * values of the attribute.
	 */
	default <T> void update(final FileroSchema.MultivaluedAttribute<T> attrDef,
			final UnaryOperator<List<T>> valueUpdater) throws FileroException {
		// The updater may change the fetched list in place or return a new one. Either way, the
		// result is set again as the new value.
		List<T> value = get(attrDef);
		value = valueUpdater.apply(value);
		set(attrDef, value);
	}

	LocalDateTime get(FileroSchema.SinglevaluedAttribute<LocalDate> dateAttr,
			FileroSchema.SinglevaluedAttribute<LocalTime> timeAttr) throws FileroException;

	void set(FileroSchema.SinglevaluedAttribute<LocalDate> dateAttr,
			FileroSchema.SinglevaluedAttribute<LocalTime> timeAttr, LocalDateTime dateTime) throws FileroException;

	boolean hasRefsLoaded(FileroSchema.ReferenceAttribute<?> attr) throws FileroException;

	FileroRecord getRef(FileroSchema.SinglevaluedReferenceAttribute<?> attr) throws FileroException;

	List<FileroRecord> getRefs(FileroSchema.MultivaluedReferenceAttribute<?> attr) throws FileroException;

	default FileroRecordData getData() {
		return getData(false);
	}

	default FileroRecordData getData(final boolean changesOnly) {
		return FileroRecordData.forRecord(this, changesOnly);
	}

	void setData(FileroRecordData recordData) throws FileroException;

	default void copyValuesFrom(final FileroRecord other) {
		copyValuesFrom(other, true);
	}

	default void copyValuesFrom(final FileroRecord other, final boolean changesOnly) {
		// The class names must be exactly equal, so a record of a subclass is rejected too. The
		// comparison throws NullPointerException if this record's class name is null.
		if (!this.getFileroClassName().equals(other.getFileroClassName())) {
			String msg = "The FILERO classes do not match! (this record: %s; other record: %s)";
			msg = String.format(msg, this.getFileroClassName(), other.getFileroClassName());
			throw new FileroException(msg);
		}

		for (final FileroRecord.Attribute attr : this.getAttributes()) {
			// Every attribute of this record is expected to exist on the other record. The classes
			// are equal here, so the lookup matches, and a null result would throw
			// NullPointerException.
			final FileroRecord.Attribute otherAttr = other.getAttribute(attr.getName());
			// Generated ids are never copied, so the target record keeps its own id-generator
			// values.
			if (otherAttr.getType().equals(FileroDataType.ID_GENERATOR)
					|| (changesOnly && !otherAttr.isChanged())) {
				/* skip ID generator attributes and values that haven't changed (if changes only) */
				continue;
			}
			final Object otherValue = otherAttr.getValue();

			if (otherAttr.getType().equals(FileroDataType.STREAM)) {
				final FileroStream stream = (FileroStream) otherValue;
				// Only streams that hold content are copied. A missing stream or a stream
				// reference would either clear the target value or point it at the other record's
				// stored stream.
				if (stream == null || stream.isReference()) {
					/* skip stream attributes without any value and stream references */
					continue;
				}
			}
			// The value is assigned as it is, with no copy made, so mutable values such as lists
			// end up shared between the two records.
			attr.setValue(otherValue);
		}
	}

	public static interface Attribute extends FileroAttribute {

		FileroRecord getRecord();

		/** Checks if this attribute has been changed. */
		boolean isChanged();

		/** @deprecated should not be used */
		@Deprecated
		boolean isRequired();

		/** @deprecated the returned value is always <code>false</code> and should not be used */
		@Deprecated
		default boolean isReadOnly() {
			return false;
		}

		boolean hasValue();

		Object getValue();

		void setValue(Object value) throws FileroException;

		<T> T getValue(FileroDataType<T> type) throws FileroException;

		<T> List<T> getValues(FileroDataType<T> type) throws FileroException;

		/** Applies the given value updater to the value of this attribute. */
		default void updateValue(final UnaryOperator<Object> valueUpdater) {
			// No check is made that the updater returns a value of the right type; setValue
			// decides whether it is accepted.
			Object value = getValue();
			value = valueUpdater.apply(value);
			setValue(value);
		}

		/** Applies the given value updater to the value of this attribute. */
		default <T> void updateValue(final FileroDataType<T> type, final UnaryOperator<T> valueUpdater) {
			T value = getValue(type);
			value = valueUpdater.apply(value);
			setValue(value);
		}

		/** Applies the given values updater to the values of this attribute. */
		default <T> void updateValues(final FileroDataType<T> type,
				final UnaryOperator<List<T>> valueUpdater) {
			List<T> value = getValues(type);
			value = valueUpdater.apply(value);
			setValue(value);
		}

		FileroRecord getRef() throws FileroException;

		List<FileroRecord> getRefs() throws FileroException;

	}

}
