/*
 * JUnit tests that drive a FileroConnection through the record lifecycle. They cover new records
 * in each placement form, single and batch saves, reading values back, eager loading of
 * references, refreshes and updates, raw record data, moves and deletes. Each test builds its own
 * records through the inherited connection and the helpers saveCustomer and saveDocument, then
 * checks ids, versions, archive node paths and values as the connection reports them. New records
 * carry negative temporary ids until a save replaces them, so a reference set from a temporary id
 * must read back as the saved id.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.impl.AbstractFileroConnection;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecordsTest extends WebServiceTestBase {

	/**
	 * Typed attribute handles of the document class used only in this file; the type parameter
	 * fixes the Java type that get and set use, so PAGES holds a Long although its data type is
	 * INTEGER.
	 */
	static final Single<Long> DOC_NO = new Single<>(Cls.document, "doc_no", FileroDataType.ID_GENERATOR);
	static final Single<Long> PAGES = new Single<>(Cls.document, "pages", FileroDataType.INTEGER);
	static final Single<LocalDate> DOC_DATE = new Single<>(Cls.document, "doc_date", FileroDataType.DATE);
	static final Single<LocalTime> DOC_TIME = new Single<>(Cls.document, "doc_time", FileroDataType.TIME);
	static final Single<Boolean> ARCHIVED = new Single<>(Cls.document, "archived", FileroDataType.BOOLEAN);

	@Test
	void aNewRecordInEachFormIsPlacedInItsArchiveNode() {
		FileroRecord customer = connection.newRecord(Cls.customer, ".customers");
		customer.set(NAME, "ACME");
		connection.setRecord(customer);
		// The numeric form names the archive node by id; the expected paths show node 5 as
		// .documents.inbox.
		FileroRecord byId = connection.newRecord("document", 5L);
		FileroRecord byPath = connection.newRecord(Cls.document, ".documents");
		FileroRecord byNode = connection.newRecord(Cls.document, Node.DOCUMENTS);
		// With a parent id the string is a path relative to the parent's node: "former" under the
		// customer at .customers gives .customers.former, and the empty string in parentsNode
		// keeps the parent's own node.
		FileroRecord relative = connection.newRecord(Cls.document, customer.getId(), "former");
		FileroRecord parentsNode = connection.newRecord("document", customer.getId(), "");
		FileroRecord classOnly = connection.newRecord(Cls.document);
		// A record made from its class alone gets its place from the parent id set afterwards.
		classOnly.setParentId(customer.getId());
		List<FileroRecord> records = List.of(byId, byPath, byNode, relative, parentsNode, classOnly);
		for (FileroRecord record : records) {
			// Before any save each record is new and has a negative temporary id.
			assertTrue(record.getId() < 0 && record.isNew());
			record.set(TITLE, "a");
		}
		// One batch save places all six records; the paths are collected afterwards in list order.
		connection.setRecords(records);
		List<String> paths = new ArrayList<>();
		records.forEach(record -> paths.add(record.getArchiveNodePath()));
		assertEquals(List.of(".documents.inbox", ".documents", ".documents", ".customers.former", ".customers", ".customers"), paths);
		// After the save none of the records is dirty.
		assertTrue(records.stream().noneMatch(FileroRecord::isDirty));
	}

	@Test
	void aNewRecordNeedsAParentOrAnArchiveNodeThatExists() {
		// Without a parent, an empty path or a relative path such as "inbox" is refused at once
		// with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> connection.newRecord("document", ""));
		assertThrows(IllegalArgumentException.class, () -> connection.newRecord("document", "inbox"));
		// A parent id with no record behind it fails as a FileroException instead.
		assertThrows(FileroException.class, () -> connection.newRecord("document", 4711L, "inbox"));
		FileroRecord unplaced = connection.newRecord("document");
		unplaced.set(TITLE, "a");
		// A record with neither parent nor node is accepted by newRecord and refused only at the
		// save.
		assertThrows(IllegalArgumentException.class, () -> connection.setRecord(unplaced));
		FileroRecord nowhere = connection.newRecord("document", ".nowhere");
		nowhere.set(TITLE, "a");
		// An absolute path that names no node is also caught only when saving.
		assertThrows(FileroException.class, () -> connection.setRecord(nowhere));
		// An invoice record at .documents fails already in newRecord.
		assertThrows(FileroException.class, () -> connection.newRecord("invoice", ".documents"));
	}

	@Test
	void aValueOfEveryDataTypeReadsBackEqualAfterASave() {
		FileroRecord customer = saveCustomer("ACME");
		FileroRecord document = connection.newRecord(Cls.document, Node.DOCUMENTS);
		document.set(TITLE, "Invoice");
		document.set(AMOUNT, new BigDecimal("12.50"));
		document.set(PAGES, 2L);
		// update passes the current value to the function, so PAGES goes from 2 to 3, the value
		// checked after the reload.
		document.update(PAGES, pages -> pages + 1);
		// One LocalDateTime is split over the date and the time attribute and joined again by the
		// two-attribute get below.
		document.set(DOC_DATE, DOC_TIME, LocalDateTime.of(2026, 12, 12, 9, 30));
		document.set(ARCHIVED, true);
		document.set(TAGS, List.of("tax"));
		// The function builds a new list from the old first tag, giving [tax, 2026].
		document.update(TAGS, tags -> List.of(tags.get(0), "2026"));
		document.set(CUSTOMER, customer.getId());
		document.set(RELATED, List.of(customer.getId()));
		connection.setRecord(document);

		FileroRecord loaded = connection.getRecord(document.getId());
		assertEquals("Invoice", loaded.get(TITLE));
		assertEquals(new BigDecimal("12.50"), loaded.get(AMOUNT));
		assertEquals(3L, loaded.get(PAGES));
		assertEquals(LocalDateTime.of(2026, 12, 12, 9, 30), loaded.get(DOC_DATE, DOC_TIME));
		assertEquals(true, loaded.get(ARCHIVED));
		assertEquals(List.of("tax", "2026"), loaded.get(TAGS));
		assertEquals(customer.getId(), loaded.get(CUSTOMER));
		assertEquals(List.of(customer.getId()), loaded.get(RELATED));
		// Neither number was set by the test, yet both read 1 after the saves; DOC_NO is an
		// ID_GENERATOR attribute.
		assertEquals(1L, loaded.get(DOC_NO));
		assertEquals(1L, customer.get(CUSTOMER_NO));

		// A loaded record is also a map: "id" maps to the plain id, while each attribute name maps
		// to an Attribute object.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) loaded;
		assertEquals(document.getId(), map.get("id"));
		assertEquals("title", ((FileroRecord.Attribute) map.get("title")).getName());
		assertTrue(map.keySet().containsAll(List.of("archiveNodeId", "tags")));
		// NAME belongs to the customer class, so reading it from a document throws.
		assertThrows(FileroException.class, () -> loaded.get(NAME));
	}

	@Test
	void aMissingRequiredValueIsRefusedOnlyWithValidation() {
		FileroRecord document = connection.newRecord(Cls.document, Node.DOCUMENTS);
		// A document with no values fails validation with status 5801 and stays new.
		assertTrue(assertThrows(FileroException.class, () -> connection.setRecord(document)).hasStatusCode(5801));
		assertTrue(document.isNew());
		// The false flag turns validation off, so the same empty record is stored and is no longer
		// new.
		connection.setRecord(document, false);
		assertFalse(document.isNew());
	}

	@Test
	void newRecordsReferToEachOtherByTheirTemporaryIds() {
		FileroRecord customer = connection.newRecord(Cls.customer, ".customers");
		customer.set(NAME, "ACME");
		FileroRecord first = connection.newRecord(Cls.document);
		first.setParentId(customer.getId());
		first.set(TITLE, "first");
		first.set(CUSTOMER, customer.getId());
		// The identifier set on the unsaved record must survive the save, as the last assertion
		// checks.
		first.setTemporaryIdentifier("INV-1");
		FileroRecord second = connection.newRecord(Cls.document, Node.DOCUMENTS);
		second.set(TITLE, "second");
		// second refers to first by its temporary id and first refers back to second, so the
		// references form a cycle among unsaved records.
		second.set(RELATED, List.of(first.getId(), customer.getId()));
		first.set(RELATED, List.of(second.getId()));

		// The returned id is that of the last record passed; the save rewrites each temporary id
		// held as parent id, single reference or reference list into the saved id.
		long lastId = connection.setRecords(customer, first, second);
		assertEquals(second.getId(), lastId);
		assertTrue(customer.getId() > 0);
		assertEquals(customer.getId(), first.getParentId());
		assertEquals(customer.getId(), first.get(CUSTOMER));
		assertEquals(List.of(second.getId()), first.get(RELATED));
		assertEquals(List.of(first.getId(), customer.getId()), second.get(RELATED));
		// first has no node of its own and lands in its parent's node, .customers.
		assertEquals(".customers", first.getArchiveNodePath());
		assertEquals("INV-1", first.getIdentifier());
	}

	@Test
	void createRecordIfUniqueGivesNullForATakenValueAndRethrowsOtherErrors() {
		// The create and update helpers are on AbstractFileroConnection, so the connection is cast
		// to reach them.
		AbstractFileroConnection helpers = (AbstractFileroConnection) connection;
		// Node id 1 places the new customer at .customers.
		FileroRecord created = helpers.createRecord("customer", 1L, Map.of("name", "ACME"));
		assertEquals(".customers", created.getArchiveNodePath());
		// A parent id with an empty path puts the child under that parent in the parent's node.
		FileroRecord child = helpers.createRecordIfUnique("document", created.getId(), "", Map.of("title", "a", "invoice_no", "R-1"));
		assertEquals(created.getId(), child.getParentId());

		// A second customer named ACME counts as taken, and createRecordIfUnique returns null for
		// it; createRecord with the taken invoice_no R-1 throws with status 5808.
		assertNull(helpers.createRecordIfUnique("customer", 0L, ".customers", Map.of("name", "ACME")));
		FileroException taken = assertThrows(FileroException.class, () -> helpers.createRecord("document", ".documents",
				Map.of("title", "b", "invoice_no", "R-1")));
		assertTrue(taken.hasStatusCode(5808));
		// An unknown attribute gives an exception without a status code, and so does a number
		// given as name; neither is turned into null.
		FileroException unknown = assertThrows(FileroException.class,
				() -> helpers.createRecordIfUnique("customer", 0L, ".customers", Map.of("nickname", "ACME")));
		assertNull(unknown.getStatusCode());
		assertThrows(FileroException.class, () -> helpers.createRecordIfUnique("customer", 0L, ".customers", Map.of("name", 5)));
	}

	@Test
	void recordsLoadWithTheirEagerlyLoadedReferences() {
		FileroRecord customer = saveCustomer("ACME");
		FileroRecord first = connection.newRecord(Cls.document, Node.DOCUMENTS);
		first.set(TITLE, "first");
		first.set(CUSTOMER, customer.getId());
		connection.setRecord(first);
		FileroRecord second = connection.newRecord(Cls.document, Node.DOCUMENTS);
		second.set(TITLE, "second");
		// 4711 names no record: its slot in the load below is null, and so is its entry in the
		// reference list.
		second.set(RELATED, List.of(first.getId(), 4711L));
		connection.setRecord(second);

		// The result follows the order of the ids asked for; the trailing attributes name the
		// references loaded together with the records.
		List<FileroRecord> loaded = connection.getRecords(List.of(first.getId(), 4711L, second.getId()), CUSTOMER, RELATED);
		assertNull(loaded.get(1));
		assertEquals("ACME", loaded.get(0).getRef(CUSTOMER).get(NAME));
		assertTrue(loaded.get(2).hasRefsLoaded(RELATED));
		assertEquals(Arrays.asList(first, null), loaded.get(2).getRefs(RELATED));

		// References can also be named as strings, qualified as document#related or by class name
		// alone; here loading goes two levels, from second through its related document to that
		// document's customer.
		FileroRecord byNames = connection.getRecord(second.getId(), "document#related", "customer");
		assertEquals("ACME", byNames.getRefs(RELATED).get(0).getRef(CUSTOMER).get(NAME));
		// Loaded without eager attributes, the record has no reference loaded and getRef throws
		// rather than fetching it.
		FileroRecord lazy = connection.getRecord(first.getId());
		assertFalse(lazy.hasRefsLoaded(CUSTOMER));
		assertThrows(FileroException.class, () -> lazy.getRef(CUSTOMER));
	}

	@Test
	void eagerLoadingEndsOnAReferenceCycle() {
		FileroRecord first = saveDocument("first", null);
		FileroRecord second = connection.newRecord(Cls.document, Node.DOCUMENTS);
		second.set(TITLE, "second");
		second.set(RELATED, List.of(first.getId()));
		connection.setRecord(second);
		first.set(RELATED, List.of(second.getId()));
		// first is saved again once second exists, closing the cycle first to second to first.
		connection.setRecord(first);

		// Loading follows RELATED around the cycle; the walk three hops deep still finds the right
		// ids on both sides.
		FileroRecord loaded = connection.getRecord(first.getId(), RELATED);
		FileroRecord back = loaded.getRefs(RELATED).get(0).getRefs(RELATED).get(0);
		assertEquals(first.getId(), back.getId());
		assertEquals(second.getId(), back.getRefs(RELATED).get(0).getId());
	}

	@Test
	void descriptorsChildrenAndRefreshedRecords() {
		FileroRecord customer = saveCustomer("ACME");
		FileroRecord document = connection.newRecord(Cls.document, customer.getId(), "");
		document.set(TITLE, "a");
		FileroRecord branch = connection.newRecord(Cls.customer, customer.getId(), "");
		branch.set(NAME, "ACME branch");
		connection.setRecords(document, branch);

		// Child ids come in the order the two records were saved, and the class filter keeps only
		// the document.
		assertEquals(List.of(document.getId(), branch.getId()), connection.getChildRecordIds(customer.getId()));
		assertEquals(List.of(document.getId()), connection.getChildRecordIds(customer.getId(), Cls.document));
		assertEquals("ACME branch", connection.getChildRecords(customer.getId(), "customer").get(0).get(NAME));
		// Descriptors come back in the order of the ids asked for, so index 1 is the document; a
		// single descriptor for an unknown id is null.
		FileroRecordDesc descriptor = connection.getRecordDescriptors(4711L, document.getId()).get(1);
		assertNull(connection.getRecordDescriptor(4711L));
		// The document shares its parent's node, which the descriptor reports as node 2 at
		// .customers.active.
		assertEquals(List.of("document", customer.getId(), 2L, ".customers.active"), List.of(descriptor.getFileroClassName(),
				descriptor.getParentId(), descriptor.getArchiveNodeId(), descriptor.getArchiveNodePath()));

		// A second connection as alice changes the title; try-with-resources closes that
		// connection before the checks.
		try (FileroConnection alice = new WebServiceFileroDataSource(server.getUrl(), "alice", "").getConnection()) {
			FileroRecord copy = alice.getRecord(document.getId());
			copy.set(TITLE, "b");
			alice.setRecord(copy);
		}
		// The local object keeps the old title until refreshRecords reloads it, which also brings
		// the version 2 and the two user names.
		assertEquals("a", document.get(TITLE));
		connection.refreshRecords(document, customer);
		assertEquals("b", document.get(TITLE));
		assertEquals(2L, document.getVersion());
		assertEquals(List.of("admin", "alice"), List.of(document.getCreatedBy(), document.getLastModifiedBy()));
		assertFalse(document.getLastModifiedOn().isBefore(document.getCreatedOn()));
		assertFalse(document.isDeleted() || document.isChanged());
	}

	@Test
	void updatesSaveAndReload() {
		FileroRecord first = saveDocument("a", BigDecimal.ONE);
		FileroRecord second = saveDocument("b", BigDecimal.ONE);
		first.set(TITLE, "a2");
		// Each update raises the version by one, so first reaches 3 after two updates and second 2
		// after one.
		connection.updateRecord(first);
		assertEquals(2L, first.getVersion());
		first.set(AMOUNT, BigDecimal.TEN);
		second.set(AMOUNT, BigDecimal.TEN);
		connection.updateRecords(first, second);
		assertEquals(List.of(3L, 2L), List.of(first.getVersion(), second.getVersion()));

		AbstractFileroConnection helpers = (AbstractFileroConnection) connection;
		// The map form updates the named attribute by record id; an id with no record throws.
		helpers.updateRecord(second.getId(), Map.of("title", "b2"));
		assertEquals("b2", connection.getRecord(second.getId()).get(TITLE));
		assertThrows(FileroException.class, () -> helpers.updateRecord(4711L, Map.of("title", "x")));
	}

	@Test
	void recordDataIsStoredWithoutValidationAndCopiedBetweenRecords() {
		BigDecimal amount = new BigDecimal("1.50");
		FileroRecord document = saveDocument("a", amount);
		document.set(TITLE, "b");
		// getData(true) holds only the changed attribute, title, so storing it leaves the amount
		// as it was.
		FileroRecordData changes = document.getData(true);
		assertEquals(List.of("title"), changes.getAttributeNames());
		assertEquals(document.getId(), connection.setRecordData(changes));
		FileroRecord stored = connection.getRecord(document.getId());
		assertEquals(List.of("b", amount), List.of(stored.get(TITLE), stored.get(AMOUNT)));

		FileroRecord untitled = connection.newRecord(Cls.document, Node.DOCUMENTS);
		// setRecordDatas stores even an empty document and returns its new id.
		long id = connection.setRecordDatas(untitled.getData());
		assertNull(connection.getRecord(id).get(TITLE));

		FileroRecord target = connection.newRecord(Cls.document, Node.DOCUMENTS);
		// setData copies the values, yet the target stays a new record.
		target.setData(stored.getData());
		assertEquals("b", target.get(TITLE));
		assertTrue(target.isNew());
		FileroRecord copy = connection.newRecord(Cls.document, Node.DOCUMENTS);
		// With false the amount is copied, while DOC_NO stays null.
		copy.copyValuesFrom(stored, false);
		assertEquals(amount, copy.get(AMOUNT));
		assertNull(copy.get(DOC_NO));

		FileroRecord customer = saveCustomer("ACME");
		// Data of a document cannot be put into a customer by either method.
		assertThrows(FileroException.class, () -> customer.setData(stored.getData()));
		assertThrows(FileroException.class, () -> customer.copyValuesFrom(stored));
	}

	@Test
	void recordsMoveAndAreDeleted() {
		FileroRecord customer = saveCustomer("ACME");
		FileroRecord document = saveDocument("a", null);
		// moveRecord takes a parent id or null plus a node as id or path; null drops the parent,
		// as the later check of the descriptor shows.
		connection.moveRecord(document.getId(), null, 5L);
		assertEquals(".documents.inbox", connection.getRecordDescriptor(document.getId()).getArchiveNodePath());
		// With a parent and an empty path the record moves into the parent's node,
		// .customers.active.
		connection.moveRecord(document.getId(), customer.getId(), "");
		FileroRecordDesc moved = connection.getRecordDescriptor(document.getId());
		assertEquals(List.of(customer.getId(), ".customers.active"), List.of(moved.getParentId(), moved.getArchiveNodePath()));
		connection.moveRecord(document.getId(), null, ".documents");
		assertNull(connection.getRecordDescriptor(document.getId()).getParentId());
		// An unknown path is refused.
		assertThrows(FileroException.class, () -> connection.moveRecord(document.getId(), null, ".nowhere"));

		// A deleted record can still be read and reports isDeleted, but searches no longer find
		// it; deleting an id with no record fails with status 4041.
		connection.deleteRecord(document.getId());
		assertTrue(connection.getRecord(document.getId()).isDeleted());
		assertTrue(connection.findAllIds("title = 'a'").isEmpty());
		assertTrue(assertThrows(FileroException.class, () -> connection.deleteRecord(4711L)).hasStatusCode(4041));
	}

}
