-- STAND-IN: schema and sample data of the stub archive server (StubArchiveServer), a small working
-- replacement of the archive server for tests and tries. It is not the real server's schema.

-- Classes, their attributes (DATA_TYPE is a FileroDataType name) and captions. The OWNER of a
-- caption is a class name, or a class name and an attribute name joined by '.'.
CREATE TABLE FILERO_CLASS(NAME VARCHAR(60) PRIMARY KEY);
CREATE TABLE ATTRIBUTE(CLASS_NAME VARCHAR(60) NOT NULL, NAME VARCHAR(60) NOT NULL, POSITION INT NOT NULL,
    DATA_TYPE VARCHAR(20) NOT NULL, MULTIVALUED BOOLEAN DEFAULT FALSE NOT NULL, REQUIRED BOOLEAN DEFAULT FALSE NOT NULL,
    UNIQUE_VALUE BOOLEAN DEFAULT FALSE NOT NULL, BINARY_STREAM BOOLEAN DEFAULT FALSE NOT NULL,
    PRIMARY KEY(CLASS_NAME, NAME));
CREATE TABLE CAPTION(OWNER VARCHAR(121) NOT NULL, LANG VARCHAR(20) NOT NULL, CAPTION VARCHAR(200) NOT NULL,
    SCREEN_INFO VARCHAR(400), PRIMARY KEY(OWNER, LANG));

CREATE TABLE ARCHIVE_NODE(ID BIGINT PRIMARY KEY, PATH VARCHAR(400) NOT NULL UNIQUE);

-- Records: the record columns and one typed column per attribute (an attribute's column is its
-- name). Every save keeps the former row with CURRENT_VERSION false; searches run over this table.
CREATE SEQUENCE RECORD_ID START WITH 1001;
CREATE TABLE RECORD(ID BIGINT NOT NULL, VERSION BIGINT NOT NULL, CURRENT_VERSION BOOLEAN NOT NULL,
    DELETED BOOLEAN DEFAULT FALSE NOT NULL, CLASS_NAME VARCHAR(60) NOT NULL, PARENT_ID BIGINT,
    ARCHIVE_NODE_ID BIGINT NOT NULL, IDENTIFIER VARCHAR(200),
    CREATED_BY VARCHAR(60), CREATED_ON TIMESTAMP WITH TIME ZONE,
    LAST_MODIFIED_BY VARCHAR(60), LAST_MODIFIED_ON TIMESTAMP WITH TIME ZONE,
    NAME VARCHAR(200), CUSTOMER_NO BIGINT, ACTIVE BOOLEAN,
    TITLE VARCHAR(200), DOC_NO BIGINT, INVOICE_NO VARCHAR(40), AMOUNT DECIMAL(12, 2), PAGES BIGINT,
    DOC_DATE DATE, DOC_TIME TIME, ARCHIVED BOOLEAN, TAGS VARCHAR(60) ARRAY, CUSTOMER BIGINT, RELATED BIGINT ARRAY,
    PRIMARY KEY(ID, VERSION));

-- The content of stream attributes, per record and attribute (text as UTF-8).
CREATE TABLE STREAM(RECORD_ID BIGINT NOT NULL, ATTRIBUTE_NAME VARCHAR(60) NOT NULL, FILE_NAME VARCHAR(200) NOT NULL,
    MEDIA_TYPE VARCHAR(100) NOT NULL, CONTENT VARBINARY NOT NULL, PRIMARY KEY(RECORD_ID, ATTRIBUTE_NAME));

-- Users and groups share one ID range, so a web link can name either.
CREATE SEQUENCE PRINCIPAL_ID START WITH 101;
CREATE TABLE PRINCIPAL(ID BIGINT PRIMARY KEY, NAME VARCHAR(60) NOT NULL UNIQUE, IS_GROUP BOOLEAN NOT NULL,
    ACTIVE BOOLEAN DEFAULT TRUE NOT NULL);
CREATE TABLE MEMBERSHIP(GROUP_ID BIGINT NOT NULL, USER_ID BIGINT NOT NULL, PRIMARY KEY(GROUP_ID, USER_ID));

-- Report templates: a query with named parameters (:name) and a name per language.
CREATE TABLE REPORT_TEMPLATE(ID BIGINT PRIMARY KEY, NAME VARCHAR(200) NOT NULL, ACTIVE BOOLEAN NOT NULL,
    ASYNCHRONOUS BOOLEAN NOT NULL, QUERY VARCHAR(4000) NOT NULL);
CREATE TABLE REPORT_NAME(REPORT_ID BIGINT NOT NULL, LANG VARCHAR(20) NOT NULL, NAME VARCHAR(200) NOT NULL,
    PRIMARY KEY(REPORT_ID, LANG));

-- The texts of error answers, per message id and language (a format with %s).
CREATE TABLE MESSAGE(ID VARCHAR(60) NOT NULL, LANG VARCHAR(20) NOT NULL, TEXT VARCHAR(400) NOT NULL,
    PRIMARY KEY(ID, LANG));

INSERT INTO FILERO_CLASS VALUES ('customer'), ('document');

INSERT INTO ATTRIBUTE(CLASS_NAME, NAME, POSITION, DATA_TYPE, MULTIVALUED, REQUIRED, UNIQUE_VALUE, BINARY_STREAM) VALUES
    ('customer', 'name', 1, 'STRING', FALSE, TRUE, TRUE, FALSE),
    ('customer', 'customer_no', 2, 'ID_GENERATOR', FALSE, FALSE, FALSE, FALSE),
    ('customer', 'active', 3, 'BOOLEAN', FALSE, FALSE, FALSE, FALSE),
    ('document', 'title', 1, 'STRING', FALSE, TRUE, FALSE, FALSE),
    ('document', 'doc_no', 2, 'ID_GENERATOR', FALSE, FALSE, FALSE, FALSE),
    ('document', 'invoice_no', 3, 'STRING', FALSE, FALSE, TRUE, FALSE),
    ('document', 'amount', 4, 'DECIMAL', FALSE, FALSE, FALSE, FALSE),
    ('document', 'pages', 5, 'INTEGER', FALSE, FALSE, FALSE, FALSE),
    ('document', 'doc_date', 6, 'DATE', FALSE, FALSE, FALSE, FALSE),
    ('document', 'doc_time', 7, 'TIME', FALSE, FALSE, FALSE, FALSE),
    ('document', 'archived', 8, 'BOOLEAN', FALSE, FALSE, FALSE, FALSE),
    ('document', 'tags', 9, 'STRING', TRUE, FALSE, FALSE, FALSE),
    ('document', 'customer', 10, 'REFERENCE', FALSE, FALSE, FALSE, FALSE),
    ('document', 'related', 11, 'REFERENCE', TRUE, FALSE, FALSE, FALSE),
    ('document', 'file', 12, 'STREAM', FALSE, FALSE, FALSE, TRUE),
    ('document', 'notes', 13, 'STREAM', FALSE, FALSE, FALSE, FALSE);

INSERT INTO CAPTION VALUES
    ('customer', 'en', 'Customer', NULL), ('customer', 'de', 'Kunde', NULL),
    ('customer.name', 'en', 'Name', 'The unique name of the customer'),
    ('customer.name', 'de', 'Name', 'Der eindeutige Name des Kunden'),
    ('customer.customer_no', 'en', 'Customer number', NULL), ('customer.customer_no', 'de', 'Kundennummer', NULL),
    ('customer.active', 'en', 'Active', NULL), ('customer.active', 'de', 'Aktiv', NULL),
    ('document', 'en', 'Document', NULL), ('document', 'de', 'Dokument', NULL),
    ('document.title', 'en', 'Title', 'Required'), ('document.title', 'de', 'Titel', 'Pflichtfeld'),
    ('document.doc_no', 'en', 'Document number', NULL), ('document.doc_no', 'de', 'Dokumentnummer', NULL),
    ('document.invoice_no', 'en', 'Invoice number', 'Unique'), ('document.invoice_no', 'de', 'Rechnungsnummer', 'Eindeutig'),
    ('document.amount', 'en', 'Amount', NULL), ('document.amount', 'de', 'Betrag', NULL),
    ('document.pages', 'en', 'Pages', NULL), ('document.pages', 'de', 'Seiten', NULL),
    ('document.doc_date', 'en', 'Date', NULL), ('document.doc_date', 'de', 'Datum', NULL),
    ('document.doc_time', 'en', 'Time', NULL), ('document.doc_time', 'de', 'Uhrzeit', NULL),
    ('document.archived', 'en', 'Archived', NULL), ('document.archived', 'de', 'Archiviert', NULL),
    ('document.tags', 'en', 'Tags', 'Several values'), ('document.tags', 'de', 'Schlagworte', 'Mehrere Werte'),
    ('document.customer', 'en', 'Customer', NULL), ('document.customer', 'de', 'Kunde', NULL),
    ('document.related', 'en', 'Related documents', NULL), ('document.related', 'de', 'Verwandte Dokumente', NULL),
    ('document.file', 'en', 'File', NULL), ('document.file', 'de', 'Datei', NULL),
    ('document.notes', 'en', 'Notes', NULL), ('document.notes', 'de', 'Notizen', NULL);

INSERT INTO ARCHIVE_NODE VALUES (1, '.customers'), (2, '.customers.active'), (3, '.customers.former'),
    (4, '.documents'), (5, '.documents.inbox');

INSERT INTO PRINCIPAL VALUES (1, 'admin', FALSE, TRUE), (2, 'alice', FALSE, TRUE), (3, 'bob', FALSE, FALSE),
    (11, 'staff', TRUE, TRUE), (12, 'auditors', TRUE, TRUE);
INSERT INTO MEMBERSHIP VALUES (11, 1), (11, 2), (12, 2);

INSERT INTO REPORT_TEMPLATE VALUES
    (1, 'Documents from an amount', TRUE, FALSE,
        'SELECT IDENTIFIER, TITLE, AMOUNT FROM RECORD WHERE CURRENT_VERSION AND NOT DELETED AND CLASS_NAME = ''document'' AND AMOUNT >= :minAmount ORDER BY AMOUNT, ID'),
    (2, 'Customers', FALSE, TRUE,
        'SELECT CUSTOMER_NO, NAME FROM RECORD WHERE CURRENT_VERSION AND NOT DELETED AND CLASS_NAME = ''customer'' ORDER BY CUSTOMER_NO');
INSERT INTO REPORT_NAME VALUES (1, 'en', 'Documents from an amount'), (1, 'de', 'Dokumente ab einem Betrag'),
    (2, 'en', 'Customers'), (2, 'de', 'Kunden');

INSERT INTO MESSAGE VALUES
    ('signin.refused', 'en', 'The user %s cannot sign in.'), ('signin.refused', 'de', 'Der Benutzer %s kann sich nicht anmelden.'),
    ('session.invalid', 'en', 'The session is not valid.'), ('session.invalid', 'de', 'Die Sitzung ist ungültig.'),
    ('class.unknown', 'en', 'There is no class %s.'), ('class.unknown', 'de', 'Es gibt keine Klasse %s.'),
    ('attribute.unknown', 'en', 'There is no attribute %s.'), ('attribute.unknown', 'de', 'Es gibt kein Attribut %s.'),
    ('record.unknown', 'en', 'There is no record %s.'), ('record.unknown', 'de', 'Es gibt keinen Datensatz %s.'),
    ('node.unknown', 'en', 'There is no archive node %s.'), ('node.unknown', 'de', 'Es gibt keinen Archivknoten %s.'),
    ('stream.unknown', 'en', 'Record %s has no stream %s.'), ('stream.unknown', 'de', 'Datensatz %s hat keinen Stream %s.'),
    ('principal.unknown', 'en', 'There is no user or group %s.'), ('principal.unknown', 'de', 'Es gibt keinen Benutzer und keine Gruppe %s.'),
    ('report.unknown', 'en', 'There is no report template %s.'), ('report.unknown', 'de', 'Es gibt keine Berichtsvorlage %s.'),
    ('value.required', 'en', 'The attribute %s of class %s needs a value.'), ('value.required', 'de', 'Das Attribut %s der Klasse %s braucht einen Wert.'),
    ('value.notUnique', 'en', 'The value of attribute %s of class %s is taken.'), ('value.notUnique', 'de', 'Der Wert des Attributs %s der Klasse %s ist vergeben.');
