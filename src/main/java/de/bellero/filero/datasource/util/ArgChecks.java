/*
 * Static guards for method arguments: each throws IllegalArgumentException with a message built
 * from the given argument name, such as "recordIds must not contain null". The class cannot be
 * instantiated. positive and notBlank return the checked value, so a check can wrap an assignment.
 */
package de.bellero.filero.datasource.util;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks that throw an {@link IllegalArgumentException} naming the argument.
 */
public final class ArgChecks {

	private ArgChecks() {
	}

	public static void notNull(Object value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	public static void noNulls(Collection<?> values, String name) {
		// The null check runs first so the loop never iterates over a null collection.
		notNull(values, name);
		for (Object value : values) {
			if (value == null) {
				throw new IllegalArgumentException(name + " must not contain null");
			}
		}
	}

	public static void noNulls(Object[] values, String name) {
		notNull(values, name);
		for (Object value : values) {
			if (value == null) {
				throw new IllegalArgumentException(name + " must not contain null");
			}
		}
	}

	public static void notEmpty(Object[] values, String name) {
		notNull(values, name);
		if (values.length == 0) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
	}

	public static void noNullKey(Map<?, ?> map, String name) {
		notNull(map, name);
		// Some maps refuse a query for the null key, so the keys are searched one by one.
		for (Object key : map.keySet()) {
			if (key == null) {
				throw new IllegalArgumentException(name + " must not contain a null key");
			}
		}
	}

	public static long positive(long value, String name) {
		// Zero counts as not positive: 0 fails and 1 passes.
		if (value <= 0) {
			throw new IllegalArgumentException(name + " must be positive");
		}
		return value;
	}

	public static String notBlank(String value, String name) {
		// isBlank treats a string of only whitespace, such as "  ", like an empty one.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(name + " must not be blank");
		}
		return value;
	}

}
