/*
 * Gives the web-service tests a shared fixture and a hand-written schema. Each test runs against
 * its own stub archive server and its own connection, and the server is stopped after each test.
 * The nested enums and records implement the library's schema interfaces for the classes customer
 * and document. Each constant pairs an attribute name with its class and data type. The two save
 * helpers build a record through the connection, set a few values and store it.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.FileroStream;
import de.bellero.filero.stub.StubArchiveServer;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stub server with fresh sample data and signs in as admin for each test; names the
 * sample schema as a calling program would.
 */
abstract class WebServiceTestBase {

	enum Cls implements FileroSchema.Class {
		customer, document
	}

	enum Node implements FileroSchema.ArchiveNode {
		DOCUMENTS;

		@Override
		public long id() {
			// The archive node is given by this fixed id, whereas saveCustomer names its node by a
			// path string.
			return 4L;
		}
	}

	/**
	 * These records only carry their three components. The interface each one implements decides
	 * whether the attribute is single-valued, multivalued or a reference.
	 */
	record Single<T>(FileroSchema.Class fileroClass, String name, FileroDataType<T> type)
			implements FileroSchema.SinglevaluedAttribute<T> {
	}

	record Multi<T>(FileroSchema.Class fileroClass, String name, FileroDataType<T> type)
			implements FileroSchema.MultivaluedAttribute<T> {
	}

	record Ref(FileroSchema.Class fileroClass, String name, FileroDataType<Long> type)
			implements FileroSchema.SinglevaluedReferenceAttribute<Long> {
	}

	record Refs(FileroSchema.Class fileroClass, String name, FileroDataType<Long> type)
			implements FileroSchema.MultivaluedReferenceAttribute<Long> {
	}

	static final Single<String> NAME = new Single<>(Cls.customer, "name", FileroDataType.STRING);
	/**
	 * saveCustomer never sets this value, because the stub server fills every ID_GENERATOR column
	 * with the highest stored value plus one when a record is first saved.
	 */
	static final Single<Long> CUSTOMER_NO = new Single<>(Cls.customer, "customer_no", FileroDataType.ID_GENERATOR);
	static final Single<String> TITLE = new Single<>(Cls.document, "title", FileroDataType.STRING);
	static final Single<String> INVOICE_NO = new Single<>(Cls.document, "invoice_no", FileroDataType.STRING);
	static final Single<BigDecimal> AMOUNT = new Single<>(Cls.document, "amount", FileroDataType.DECIMAL);
	static final Multi<String> TAGS = new Multi<>(Cls.document, "tags", FileroDataType.STRING);
	static final Ref CUSTOMER = new Ref(Cls.document, "customer", FileroDataType.REFERENCE);
	static final Refs RELATED = new Refs(Cls.document, "related", FileroDataType.REFERENCE);
	static final Single<FileroStream> FILE = new Single<>(Cls.document, "file", FileroDataType.STREAM);
	static final Single<FileroStream> NOTES = new Single<>(Cls.document, "notes", FileroDataType.STREAM);

	StubArchiveServer server;
	FileroConnection connection;

	@BeforeEach
	void startStubServer() throws Exception {
		// Port 0 lets the system choose a free port, and getUrl reports the port actually bound.
		server = StubArchiveServer.start(0);
		// The stub's sign-in reads only the user name and accepts any password. It refuses a name
		// that is inactive, unknown or a group.
		connection = new WebServiceFileroDataSource(server.getUrl(), "admin", "").getConnection();
	}

	@AfterEach
	void stopStubServer() throws Exception {
		// Stopping also closes the in-memory database, so the next test's server loads the sample
		// script again.
		server.stop();
	}

	FileroRecord saveCustomer(String name) {
		// The node is given as a path here and resolved by the server, whereas saveDocument passes
		// the Node constant.
		FileroRecord customer = connection.newRecord(Cls.customer, ".customers.active");
		customer.set(NAME, name);
		connection.setRecord(customer);
		return customer;
	}

	FileroRecord saveDocument(String title, BigDecimal amount) {
		FileroRecord document = connection.newRecord(Cls.document, Node.DOCUMENTS);
		document.set(TITLE, title);
		document.set(AMOUNT, amount);
		connection.setRecord(document);
		return document;
	}

}
