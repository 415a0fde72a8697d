/*
 * Turns typed attribute values into the strings the web service exchanges, and back again.
 * parseValue picks the Java type from the data type. formatValue first checks the value against
 * that type. formatValues joins several formatted values with SEPARATOR into one string. Stream
 * values have no string form in either direction.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroDataType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Converts attribute values to and from the strings of the web-service wire format: ISO forms for
 * dates and times, multiple values joined by a separator.
 */
public final class DataTypeConversion {

	static final String SEPARATOR = "-|$$|-";

	private DataTypeConversion() {
	}

	public static Object parseValue(String value, FileroDataType<?> type) {
		if (value == null) {
			return null;
		}
		if (type.equals(FileroDataType.STRING)) {
			return value;
		}
		// Covers INTEGER, REFERENCE and ID_GENERATOR, which all carry Long.
		if (type.javaType().equals(Long.class)) {
			return Long.valueOf(value);
		}
		if (type.equals(FileroDataType.DECIMAL)) {
			return new BigDecimal(value);
		}
		if (type.equals(FileroDataType.BOOLEAN)) {
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" becomes
			// false.
			return Boolean.valueOf(value);
		}
		if (type.equals(FileroDataType.DATE)) {
			return LocalDate.parse(value);
		}
		if (type.equals(FileroDataType.TIME)) {
			return LocalTime.parse(value);
		}
		throw new IllegalArgumentException("Values of type " + type + " have no string form.");
	}

	/**
	 * @throws IllegalArgumentException if the value is not of the type's Java type
	 */
	public static String formatValue(Object value, FileroDataType<?> type) {
		if (value == null) {
			return null;
		}
		// STREAM is rejected even when the value is a FileroStream.
		if (!type.javaType().isInstance(value) || type.equals(FileroDataType.STREAM)) {
			String msg = "A value of %s is not a %s value.";
			throw new IllegalArgumentException(String.format(msg, value.getClass(), type));
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 becomes "1000".
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof LocalTime) {
			// ISO_LOCAL_TIME always prints seconds, so 09:30 becomes "09:30:00", where toString
			// would give "09:30".
			return DateTimeFormatter.ISO_LOCAL_TIME.format((LocalTime) value);
		}
		return value.toString();
	}

	public static String formatValues(Collection<Object> values, FileroDataType<?> type) {
		// Example: the INTEGER values 1 and 2 give "1-|$$|-2".
		return values.stream()
				.map(value -> formatValue(value, type))
				.collect(Collectors.joining(SEPARATOR));
	}

}
