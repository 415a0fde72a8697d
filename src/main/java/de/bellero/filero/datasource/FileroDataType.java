/*
 * A closed set of attribute data types, each pairing a name for toString with the Java class of
 * one value. The constructor is private, so the nine constants are the only instances, and equals,
 * which is not overridden, compares them by identity.
 */
package de.bellero.filero.datasource;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * The data types of FILERO attributes, each with the Java type of one value.
 */
public final class FileroDataType<T> {

	public static final FileroDataType<String> STRING = new FileroDataType<>("STRING", String.class);
	/**
	 * INTEGER, REFERENCE and ID_GENERATOR all carry Long, so javaType alone cannot tell them
	 * apart; compare the constants themselves.
	 */
	public static final FileroDataType<Long> INTEGER = new FileroDataType<>("INTEGER", Long.class);
	public static final FileroDataType<BigDecimal> DECIMAL = new FileroDataType<>("DECIMAL", BigDecimal.class);
	public static final FileroDataType<Boolean> BOOLEAN = new FileroDataType<>("BOOLEAN", Boolean.class);
	public static final FileroDataType<LocalDate> DATE = new FileroDataType<>("DATE", LocalDate.class);
	public static final FileroDataType<LocalTime> TIME = new FileroDataType<>("TIME", LocalTime.class);
	public static final FileroDataType<Long> REFERENCE = new FileroDataType<>("REFERENCE", Long.class);
	/**
	 * The value of a STREAM attribute is a FileroStream, not the raw content.
	 */
	public static final FileroDataType<FileroStream> STREAM = new FileroDataType<>("STREAM", FileroStream.class);
	public static final FileroDataType<Long> ID_GENERATOR = new FileroDataType<>("ID_GENERATOR", Long.class);

	private final String name;
	private final Class<T> javaType;

	private FileroDataType(String name, Class<T> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public Class<T> javaType() {
		return javaType;
	}

	@Override
	public String toString() {
		return name;
	}

}
