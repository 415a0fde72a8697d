/*
 * Checks that DataTypeConversion turns each non-stream value into its wire string and back, how
 * multiple values are joined, and which inputs it refuses.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.filero.datasource.FileroDataType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataTypeConversionTest {

	@Test
	void everyValueTypeSurvivesFormatAndParse() {
		// Each case holds the data type, the Java value and its expected wire string.
		List<Object[]> cases = List.of(
				new Object[] { FileroDataType.STRING, "a b", "a b" },
				new Object[] { FileroDataType.INTEGER, 42L, "42" },
				new Object[] { FileroDataType.DECIMAL, new BigDecimal("1E+3"), "1000" },
				new Object[] { FileroDataType.BOOLEAN, true, "true" },
				new Object[] { FileroDataType.DATE, LocalDate.of(2026, 2, 28), "2026-02-28" },
				new Object[] { FileroDataType.TIME, LocalTime.of(7, 5), "07:05:00" },
				new Object[] { FileroDataType.REFERENCE, 1001L, "1001" },
				new Object[] { FileroDataType.ID_GENERATOR, 7L, "7" });
		for (Object[] c : cases) {
			FileroDataType<?> type = (FileroDataType<?>) c[0];
			assertEquals(c[2], DataTypeConversion.formatValue(c[1], type), type.toString());
			// Compared with compareTo because BigDecimal equality counts scale: 1E+3 and the
			// parsed 1000 compare as equal but are not equals.
			assertEquals(0, compare(c[1], DataTypeConversion.parseValue((String) c[2], type)), type.toString());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object expected, Object actual) {
		return ((Comparable) expected).compareTo(actual);
	}

	@Test
	void multipleValuesAreJoinedByTheSeparatorThatRecordsSplitOn() {
		// Two dates are joined by the separator -|$$|-; an empty list gives an empty string, not
		// null.
		assertEquals("2026-01-01-|$$|-2026-12-31", DataTypeConversion.formatValues(
				List.of(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 12, 31)), FileroDataType.DATE));
		assertEquals("", DataTypeConversion.formatValues(List.of(), FileroDataType.STRING));
	}

	@Test
	void aValueOfAnotherJavaTypeOrAStreamTypeIsRefused() {
		// INTEGER takes a Long, so the Integer 5 is refused; a stream type has no string form to
		// parse.
		assertThrows(IllegalArgumentException.class, () -> DataTypeConversion.formatValue(5, FileroDataType.INTEGER));
		assertThrows(IllegalArgumentException.class, () -> DataTypeConversion.parseValue("x", FileroDataType.STREAM));
	}

}
