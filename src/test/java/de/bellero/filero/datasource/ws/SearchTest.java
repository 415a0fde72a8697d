/*
 * Tests for searching through the inherited connection: global searches over current or all
 * versions, the find methods that differ in how many hits they take and what they return on none
 * or many, and exact searches given as typed values, a map, or one attribute with its value.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.filero.datasource.FileroNonUniqueRecordException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSearchResult;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroTypedValues;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SearchTest extends WebServiceTestBase {

	@Test
	void formerVersionsAndDeletedRecordsAreFoundOnlyAmongAllVersions() {
		FileroRecord first = saveDocument("a", BigDecimal.ONE);
		first.set(TITLE, "a2");
		connection.setRecord(first);
		FileroRecord second = saveDocument("b", BigDecimal.ONE);
		// first now has two versions, titled a and a2, and second is deleted.
		connection.deleteRecord(second.getId());

		// A plain search finds only the current version of first, and its items carry the archive
		// node path.
		FileroSearchResult current = connection.globalSearch("class_name = 'document'");
		assertEquals(List.of(first.getId()), current.getIds());
		assertEquals(".documents", current.getItems().get(0).getArchiveNodePath());
		FileroSearchResult all = connection.globalSearch(FileroSearchType.ALL_VERSIONS, "class_name = 'document'");
		// All versions gives three hits: both versions of first and the deleted second, so the old
		// title a is found only there.
		assertEquals(3, all.getHits());
		assertEquals(List.of(first.getId(), first.getId(), second.getId()), all.getIds());
		assertEquals(List.of(first.getId()), connection.globalSearch(FileroSearchType.ALL_VERSIONS, "title = 'a'").getIds());
		assertEquals(0, connection.globalSearch("title = 'a'").getHits());
	}

	@Test
	void findMethodsTakeTheHitsTheyAreMeantFor() {
		FileroRecord customer = saveCustomer("ACME");
		FileroRecord first = saveDocument("a", new BigDecimal("10.00"));
		FileroRecord second = saveDocument("b", new BigDecimal("20.00"));
		FileroRecord third = connection.newRecord(Cls.document, Node.DOCUMENTS);
		third.set(TITLE, "c");
		third.set(AMOUNT, new BigDecimal("30.00"));
		third.set(CUSTOMER, customer.getId());
		connection.setRecord(third);

		// findAny returns one hit, here second of the two matches, or null when nothing matches.
		assertEquals(second, connection.findAny("amount >= 20"));
		assertNull(connection.findAny("amount > 100"));
		// findUnique and findUniqueId give null or an empty Optional on no hit and throw
		// FileroNonUniqueRecordException on two or more.
		assertEquals(second, connection.findUnique("amount = 20"));
		assertNull(connection.findUnique("amount > 100"));
		assertThrows(FileroNonUniqueRecordException.class, () -> connection.findUnique("amount >= 20"));
		assertThrows(FileroNonUniqueRecordException.class, () -> connection.findUniqueId("amount >= 20"));
		assertEquals(Optional.of(third.getId()), connection.findUniqueId("amount = 30"));
		assertEquals(Optional.empty(), connection.findUniqueId("amount > 100"));
		// findAll and findLimited take optional reference attributes to load eagerly; a limit of 2
		// keeps the first two of three hits, and a limit of 0 gives an empty list.
		assertEquals(List.of(second, third), connection.findAll("amount >= 20"));
		assertEquals("ACME", connection.findAll("amount = 30", CUSTOMER).get(0).getRef(CUSTOMER).get(NAME));
		assertEquals(List.of(first.getId(), second.getId(), third.getId()), connection.findAllIds("class_name = 'document'"));
		assertEquals(List.of(first, second), connection.findLimited("amount >= 10", 2));
		assertEquals("ACME", connection.findLimited("amount >= 30", 5, CUSTOMER).get(0).getRef(CUSTOMER).get(NAME));
		assertEquals(List.of(), connection.findLimited("amount >= 10", 0));
	}

	@Test
	void exactSearchInItsThreeForms() {
		FileroRecord first = connection.newRecord(Cls.document, Node.DOCUMENTS);
		first.set(TITLE, "a");
		first.set(AMOUNT, BigDecimal.TEN);
		first.set(TAGS, List.of("tax", "2026"));
		FileroRecord second = connection.newRecord(Cls.document, Node.DOCUMENTS);
		second.set(TITLE, "b");
		second.set(AMOUNT, BigDecimal.TEN);
		second.set(INVOICE_NO, "R-1");
		connection.setRecords(first, second);

		// Typed values compare by value: 10.00 matches the stored 10, and a single tag matches
		// when it is one element of first's list.
		FileroTypedValues typed = new FileroTypedValues().put(AMOUNT, new BigDecimal("10.00")).put(TAGS, "tax");
		assertEquals(List.of(first.getId()), connection.exactSearch(FileroSearchType.CURRENT_VERSION, "class_name = 'document'", typed).getIds());
		// The empty query adds no filter, so the map alone selects second by its invoice number.
		assertEquals(List.of(second.getId()), connection.exactSearch(FileroSearchType.CURRENT_VERSION, "", Map.of("invoice_no", "R-1")).getIds());
		Map<String, Object> withoutInvoice = new HashMap<>();
		// A null in the map asks for records without an invoice_no, so of the two documents with
		// amount 10 only first matches.
		withoutInvoice.put("invoice_no", null);
		withoutInvoice.put("amount", BigDecimal.TEN);
		assertEquals(List.of(first.getId()), connection.exactSearch(FileroSearchType.CURRENT_VERSION, null, withoutInvoice).getIds());
		// The attribute-and-value form works with a typed attribute or its name, and with a query
		// that narrows the hits further.
		assertEquals(List.of(second.getId()), connection.exactSearch(FileroSearchType.ALL_VERSIONS, null, TITLE, "b").getIds());
		assertEquals(List.of(first.getId()), connection.exactSearch(FileroSearchType.CURRENT_VERSION, "amount > 5", "title", "a").getIds());
		// A value of a type the search does not take, here a StringBuilder, fails with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> connection.exactSearch(FileroSearchType.CURRENT_VERSION, null, Map.of("title", new StringBuilder("a"))));
	}

}
