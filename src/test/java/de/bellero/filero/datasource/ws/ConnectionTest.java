/*
 * Runs a connection against the stub archive server, using the connection, server, constants and
 * saveCustomer helper inherited from WebServiceTestBase. The tests cover sign-in and closing, the
 * app context sent with later calls, class and attribute descriptions with their locale fallback,
 * archive node lookups, the parts of server and transport errors, and a wrapper that forwards
 * every call.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroConnectionWrapper;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.stub.StubArchiveServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ConnectionTest extends WebServiceTestBase {

	@Test
	void connectsTellsTheSystemAndClosesTheSession() {
		assertEquals("admin", connection.getSystemInformation().getUserName());
		assertEquals("stub archive server 1.0", connection.getSystemInformation().getServerVersion());
		// getExtension answers the data source for its own class and null for an unrelated type.
		assertTrue(connection.getExtension(WebServiceFileroDataSource.class) instanceof WebServiceFileroDataSource);
		assertNull(connection.getExtension(String.class));

		connection.close();
		// Once the session is closed, the server refuses further calls with status code 1002.
		FileroException refused = assertThrows(FileroException.class, connection::getCatalog);
		assertTrue(refused.hasStatusCode(1002));
	}

	@Test
	void theAppContextTravelsWithEveryLaterCall() {
		// The stub prints a line per call to standard output, so output is captured here; the
		// finally block restores it even when a call fails, so other tests still print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertSame(connection, connection.setAppContext("app", "invoices"));
			connection.getCatalog();
			connection.getArchiveNodeId(".documents");
		} finally {
			System.setOut(out);
		}
		// Both calls made after setAppContext carry the same context as the JSON object
		// {"app":"invoices"}, in call order, with no other lines printed.
		assertEquals(List.of("stub: getCatalog user=admin appContext={\"app\":\"invoices\"}",
				"stub: getArchiveNodeId user=admin appContext={\"app\":\"invoices\"}"), printed.toString().lines().toList());
	}

	@Test
	void anInactiveUserCannotSignIn() {
		// Signing in happens in getConnection, so an inactive user is refused there with the
		// message ID signin.refused.
		FileroException refused = assertThrows(FileroException.class,
				() -> new WebServiceFileroDataSource(server.getUrl(), "bob", "").getConnection());
		assertEquals("signin.refused", refused.getMessageId());
	}

	@Test
	void classesAndCatalog() {
		// The catalog answers the names in this order.
		assertEquals(List.of("customer", "document"), connection.getCatalog().getFileroClassNames());
		FileroClass document = connection.getFileroClass(Cls.document);
		// Looking up the class by constant or by name gives the very same instance.
		assertSame(document, connection.getFileroClass("document"));
		assertEquals("Dokument", document.getCaption(Locale.GERMAN));
		// No French caption exists, so the next preferred language, English, is used.
		assertEquals("Document", document.getCaption("fr", "en"));
		assertEquals(13, document.getAttributes().size());

		FileroClass.Attribute<?> title = document.getAttribute(TITLE);
		assertTrue(title.isRequired());
		assertEquals("document", title.getFileroClassName());
		assertEquals("Titel", title.getCaption("de"));
		assertEquals("Required", title.getScreenInfo(Locale.ENGLISH));
		assertTrue(document.getAttribute(TAGS).isMultivalued());
		assertTrue(((FileroClass.StreamAttribute) document.getAttribute("file")).isBinaryStream());
		assertFalse(((FileroClass.StreamAttribute) document.getAttribute("notes")).isBinaryStream());
		assertNull(document.getAttribute("nothing"));
		// A name that is not an attribute of this class is expected to be refused with
		// IllegalArgumentException, while an unknown name above gives null.
		assertThrows(IllegalArgumentException.class, () -> document.getAttribute(NAME));
	}

	@Test
	void captionsFallBackFromCountryToLanguageAndElseToNone() {
		FileroClass.Attribute<?> amount = connection.getFileroClass("document").getAttribute("amount");
		// Germany's locale, de_DE, has no caption of its own and falls back to the language
		// caption for "de".
		assertEquals("Betrag", amount.getCaption(Locale.GERMANY));
		// "de-AT" falls back to "de" likewise, before "en" is even tried.
		assertEquals("Betrag", amount.getCaption("de-AT", "en"));
		assertNull(amount.getCaption("fr"));
		assertNull(amount.getScreenInfo(Locale.ENGLISH));
		// An empty list of preferred locales is refused rather than answered with null.
		assertThrows(IllegalArgumentException.class, () -> amount.getCaption(new String[0]));
	}

	@Test
	void archiveNodes() {
		assertEquals(4L, connection.getArchiveNodeId(".documents"));
		assertEquals(".customers.active", connection.getArchiveNodePath(2L));
		// Unknown paths and IDs give null rather than an exception.
		assertNull(connection.getArchiveNodeId(".nowhere"));
		assertNull(connection.getArchiveNodePath(99L));
	}

	@Test
	void aServerErrorCarriesAllItsParts() {
		// A server error keeps its status code, message ID, English message and German
		// translation, and is not marked as possibly temporary.
		FileroException error = assertThrows(FileroException.class, () -> connection.getFileroClass("invoice"));
		assertEquals(4040L, error.getStatusCode());
		assertEquals("class.unknown", error.getMessageId());
		assertEquals("There is no class invoice.", error.getMessage());
		assertEquals("Es gibt keine Klasse invoice.", error.getLocalizedMessage(Locale.GERMANY));
		assertFalse(error.isPossiblyTemporary());

		// A query the database cannot run carries no status code, but its details hold the
		// database's message; the details are also the assertion's failure text.
		FileroException failure = assertThrows(FileroException.class, () -> connection.findAll("no_such_column = 1"));
		assertNull(failure.getStatusCode());
		assertTrue(failure.getDetails().contains("NO_SUCH_COLUMN"), failure.getDetails());
	}

	@Test
	void anUnreachableServerIsPossiblyTemporary() throws Exception {
		// Port 0 lets the system pick a free port; stopping the server at once leaves a URL on
		// which nothing listens.
		StubArchiveServer stopped = StubArchiveServer.start(0);
		stopped.stop();
		FileroException error = assertThrows(FileroException.class,
				() -> new WebServiceFileroDataSource(stopped.getUrl(), "admin", "").getConnection());
		// A transport failure without any server answer counts as possibly temporary and has no
		// status code.
		assertTrue(error.isPossiblyTemporary());
		assertNull(error.getStatusCode());
	}

	@Test
	void aWrapperThatOverridesNothingForwardsEveryCall() {
		// An anonymous subclass that overrides nothing, so every call goes through the wrapper's
		// forwarding.
		FileroConnection wrapper = new FileroConnectionWrapper(connection) {
		};
		// setAppContext returns the wrapper, not the wrapped connection, so chained calls stay on
		// the wrapper.
		assertSame(wrapper, wrapper.setAppContext("app", "wrapped"));
		assertEquals("admin", wrapper.getSystemInformation().getUserName());
		assertSame(connection.getFileroClass("customer"), wrapper.getFileroClass(Cls.customer));
		assertEquals(2L, wrapper.getArchiveNodeId(".customers.active"));
		assertEquals(List.of("auditors", "staff"), wrapper.getUserGroupNamesForUser("alice"));
		long id = saveCustomer("ACME").getId();
		assertEquals(id, wrapper.findUniqueId("name = 'ACME'").orElseThrow());
		wrapper.close();
		// Closing the wrapper closed the wrapped connection's session too.
		assertThrows(FileroException.class, connection::getCatalog);
	}

}
