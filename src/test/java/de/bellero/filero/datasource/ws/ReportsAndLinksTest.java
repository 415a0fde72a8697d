/*
 * Tests for report templates and web links through the inherited connection: listing templates
 * with and without removed ones, running a template with parameters and a locale to get a named
 * CSV stream, and resolving links to record and principal pages whose content is fetched and
 * checked.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroFileStream;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroReportTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReportsAndLinksTest extends WebServiceTestBase {

	@Test
	void removedReportTemplatesAreListedOnlyOnRequest() {
		// Without the flag only one active template is listed; passing true also lists the removed
		// one at index 1, which runs asynchronously.
		List<FileroReportTemplate> active = connection.getReportTemplates();
		assertEquals(1, active.size());
		FileroReportTemplate documents = active.get(0);
		assertEquals(List.of(1L, "Documents from an amount", true, false),
				List.of(documents.getId(), documents.getName(), documents.isActive(), documents.isRunAsynchronously()));
		// Names are kept per locale: Locale.GERMANY finds the German name, and a locale without a
		// name gives null.
		assertEquals("Dokumente ab einem Betrag", documents.getName(Locale.GERMANY));
		assertNull(documents.getName(Locale.FRENCH));
		assertEquals(Set.of(Locale.ENGLISH, Locale.GERMAN), Set.copyOf(documents.getLocales()));

		FileroReportTemplate removed = connection.getReportTemplates(true).get(1);
		assertFalse(removed.isActive());
		assertTrue(removed.isRunAsynchronously());
	}

	@Test
	void aReportRunsItsQueryWithTheGivenParameters() throws IOException {
		saveDocument("cheap", new BigDecimal("5.00"));
		saveDocument("dear, really", new BigDecimal("50.00"));
		// minAmount 10 leaves out the 5.00 document, and the German locale picks the German file
		// name.
		FileroFileStream report = connection.runReportTemplate(1L, Map.of("minAmount", "10"), Locale.GERMANY);
		assertEquals(List.of("Dokumente ab einem Betrag.csv", "text/csv"), List.of(report.getFileName(), report.getMediaType()));
		try (InputStream csv = report.getInputStream(true)) {
			// The title containing a comma is quoted, and the unset IDENTIFIER column stays empty.
			assertEquals("IDENTIFIER,TITLE,AMOUNT\n,\"dear, really\",50.00\n", new String(csv.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("Customers.csv", connection.runReportTemplate(2L, Map.of(), Locale.ITALIAN).getFileName());
		// A template id with no template behind it fails with status 4043.
		assertTrue(assertThrows(FileroException.class, () -> connection.runReportTemplate(99L, Map.of(), Locale.ENGLISH)).hasStatusCode(4043));
	}

	/**
	 * Some of the link overloads called here are deprecated; every form must return the same link.
	 */
	@SuppressWarnings("deprecation")
	@Test
	void webLinksOpenPagesOfTheirRecordOrPrincipal() throws IOException {
		FileroRecord customer = saveCustomer("ACME");
		String link = connection.getWebLinkForRecord(customer.getId());
		assertEquals(link, connection.getWebLinkForRecord(connection.getRecordDescriptor(customer.getId())));
		assertEquals(link, connection.getWebLinkForRecord(Cls.customer, customer.getId()));
		assertEquals(link, connection.getWebLinkForRecord("customer", customer.getId()));
		// The link is passed as the failure message so a wrong page shows where it came from.
		assertTrue(page(link).contains("\nname: ACME\n"), link);

		assertTrue(page(connection.getWebLinkForPrincipal(connection.getUser("alice"))).contains("name: alice\nactive: true"));
		// Principal id 11 opens a page listing both user names.
		assertTrue(page(connection.getWebLinkForPrincipal(11L)).contains("userNames: [\"admin\",\"alice\"]"));
	}

	/**
	 * Reads the page behind a link as UTF-8 text; try-with-resources closes the stream even when
	 * reading fails.
	 */
	private static String page(String link) throws IOException {
		try (InputStream page = URI.create(link).toURL().openStream()) {
			return new String(page.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

}
