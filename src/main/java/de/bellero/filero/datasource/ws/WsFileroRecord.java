/*
 * Maps record attributes onto raw string and byte storage for a web-service-backed record.
 * Subclasses of the inner attribute class supply raw getters and setters for a value string, a
 * text-stream string and a byte array. getValue and setValue convert between those raw forms and
 * typed values. Multivalued attributes are kept as one string joined by
 * DataTypeConversion.SEPARATOR. Stream attributes keep their file name in the value string and
 * their content in the stream slot, and are wrapped in in-memory stream objects on read.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroTextStream;
import de.bellero.filero.datasource.impl.AbstractFileroRecord;
import de.bellero.filero.datasource.impl.InMemoryFileroBinaryStream;
import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Common superclass for all FileroRecord implementations for the {@link WebServiceFileroDataSource}.
 *
 */
public abstract class WsFileroRecord extends AbstractFileroRecord {

    /**
     * The class description passed here is read again through getFileroClass to decide whether a
     * stream attribute is binary or text.
     */
    protected WsFileroRecord(FileroClass fileroClass) {
        super(fileroClass);
    }

    /**
     * Common superclass for all FileroAttributes for the {@link WebServiceFileroDataSource}.
     *
     */
    protected abstract class AbstractWsAttribute extends AbstractAttribute {

        public AbstractWsAttribute() {
            super();
        }

        /**
         * Raw stored string: the formatted value (or the joined values) for ordinary attributes,
         * and the file name for stream attributes.
         */
        protected abstract String doGetValue();

        protected abstract void doSetValue(String value);

        /**
         * Content of a text stream attribute, kept apart from its file name in doGetValue.
         */
        protected abstract String doGetTextStreamValue();

        protected abstract void doSetTextStreamValue(String value);

        /**
         * Content of a binary stream attribute, kept apart from its file name in doGetValue.
         */
        protected abstract byte[] doGetBinaryStreamValue();

        protected abstract void doSetBinaryStreamValue(byte[] value);

        @Override
        public boolean hasValue() {
            // Stream attributes throw here instead of reporting presence, since getValue may
            // return a stream object even when no content is stored.
            if (getType().equals(FileroDataType.STREAM)) {
                throw new UnsupportedOperationException("method not supported on stream attributes");
            } else {
                if (isMultivalued()) {
                    // The multivalued branch of getValue always builds a list, never null, so this
                    // cast and isEmpty are reached without a null check.
                    List<?> values = (List<?>) getValue();
                    return !values.isEmpty();
                } else {
                    return getValue() != null;
                }
            }
        }

        @Override
        public Object getValue() {
            Object value;
            if (isMultivalued()) {
                String valueString = doGetValue();
                List<Object> values;
                // A null or empty raw string yields an empty list, so hasValue reports false for
                // it.
                if (valueString == null || valueString.length() == 0) {
                    values = new ArrayList<>(0);
                } else {
                    // multiple values are stored in one string, joined by a separator
                    String[] tokens = valueString.split(Pattern.quote(DataTypeConversion.SEPARATOR));
                    FileroDataType<?> type = getType();
                    values = new ArrayList<>(tokens.length);
                    for (String token : tokens) {

                        values.add(DataTypeConversion.parseValue(token, type));
                    }
                }
                value = values;
            } else {
                FileroDataType<?> type = getType();
                if (type.equals(FileroDataType.STREAM)) {
                    // The attribute type only says STREAM; whether it is binary or text comes from
                    // the class's attribute definition, which is cast to StreamAttribute.
                    if (((FileroClass.StreamAttribute) WsFileroRecord.this.getFileroClass().getAttribute(getName()))
                            .isBinaryStream()) {
                        String filename = doGetValue();
                        byte[] data = doGetBinaryStreamValue();
                        // With neither a file name nor content, a new record reports null. An
                        // existing record gets a stream built only from its id and the attribute
                        // name.
                        if (filename == null && data == null) {
                            if (getRecord().isNew()) {
                                // There is no data and this is a new record, so return null
                                value = null;
                            } else {
                                value = new InMemoryFileroBinaryStream(WsFileroRecord.this.getId(), getName());
                            }
                        } else {
                            value = new InMemoryFileroBinaryStream(WsFileroRecord.this.getId(), getName(), //
                                    filename, null, data);
                        }
                    } else {
                        String filename = doGetValue();
                        String data = doGetTextStreamValue();
                        // Same rule as the binary branch: null for a new record, otherwise a
                        // stream carrying only the record id and the attribute name.
                        if (filename == null && data == null) {
                            if (getRecord().isNew()) {
                                // There is no data and this is a new record, so return null
                                value = null;
                            } else {
                                value = new InMemoryFileroTextStream(WsFileroRecord.this.getId(), getName());
                            }
                        } else {
                            value = new InMemoryFileroTextStream(WsFileroRecord.this.getId(), getName(), filename, data);
                        }
                    }
                } else {
                    String valueString = doGetValue();
                    // A single non-stream value is parsed from the raw string according to the
                    // attribute type.
                    value = DataTypeConversion.parseValue(valueString, type);
                }
            }

            return value;
        }

        @Override
        public void setValue(Object value) throws FileroException {
            // Only a collection given to a single-valued attribute is rejected here; a
            // non-collection given to a multivalued attribute goes on to formatValue.
            if ((value instanceof Collection) && !isMultivalued()) {
                throw new FileroException("Cannot write multiple values to a single value attribute.");
            }
            // The comparison runs against the parsed current value from getValue. For streams it
            // therefore relies on the stream objects' equals.
            if (WsFileroRecord.this.isIgnoreIdenticalChanges() && Objects.equals(value, getValue())) {
                return;
            }

            if (getType().equals(FileroDataType.STREAM)) {
                if (((FileroClass.StreamAttribute) WsFileroRecord.this.getFileroClass().getAttribute(getName()))
                        .isBinaryStream()) {
                    // Null clears both the file name and the content.
                    if (value == null) {
                        doSetValue(null);
                        doSetBinaryStreamValue(null);
                    } else {
                        if (value instanceof FileroBinaryStream == false) {
                            throw new IllegalArgumentException("Not a FileroBinaryStream.");
                        }
                        FileroBinaryStream stream = (FileroBinaryStream) value;

                        // A data-access stream has its file name and bytes copied into raw
                        // storage.
                        if (stream.isDataAccess()) {
                            String fileName = stream.getFileName();
                            byte[] fileData = stream.getBytes();

                            doSetValue(fileName);
                            doSetBinaryStreamValue(fileData);
                        } else if (stream.isReference()) {
                            // A reference back to this same record and attribute is accepted as a
                            // no-op, so a stream read via getValue can be written back unchanged.
                            // A reference to anything else is rejected.
                            if (stream.getRecordId() == getRecord().getId() && stream.getAttributeName().equals(getName())) {
                                // Nothing to do
                            } else {
                                throw new IllegalArgumentException(
                                        "FileroStream references cannot be used to change stream attributes.");
                            }
                        } else {
                            throw new IllegalArgumentException("FileroStream is neither data access nor reference.");
                        }
                    }
                } else {
                    // Mirrors the binary branch, with string content in place of bytes.
                    if (value == null) {
                        doSetValue(null);
                        doSetTextStreamValue(null);
                    } else {
                        if (value instanceof FileroTextStream == false) {
                            throw new IllegalArgumentException("Not a FileroTextStream.");
                        }
                        FileroTextStream stream = (FileroTextStream) value;

                        if (stream.isDataAccess()) {
                            String fileName = stream.getFileName();
                            String fileData = stream.getString();
                            doSetValue(fileName);
                            doSetTextStreamValue(fileData);
                        } else if (stream.isReference()) {
                            if (stream.getRecordId() == getRecord().getId() && stream.getAttributeName().equals(getName())) {
                                // Nothing to do
                            } else {
                                throw new IllegalArgumentException(
                                        "FileroStream references cannot be used to change stream attributes.");
                            }
                        } else {
                            throw new IllegalArgumentException("FileroStream is neither data access nor reference.");
                        }
                    }
                }
            } else {
                String valueString;
                if (value == null) {
                    // Null is stored as a null raw string, which getValue reads back as an empty
                    // list for multivalued attributes.
                    valueString = null;
                } else if (value instanceof Collection<?>) {
                    @SuppressWarnings("unchecked")
                    Collection<Object> vc = (Collection<Object>) value;
                    FileroDataType<?> type = getType();
                    // formatValues joins the items into one string, the counterpart of the split
                    // in getValue.
                    valueString = DataTypeConversion.formatValues(vc, type);
                } else {
                    FileroDataType<?> type = getType();
                    valueString = DataTypeConversion.formatValue(value, type);
                }
                doSetValue(valueString);
                // After every non-stream write, cached referenced records for this attribute name
                // are discarded so that they are resolved again from the new value. The stream
                // branch does not do this.
                WsFileroRecord.this.clearReferencedRecords(getName());
            }
        }
    }

}
