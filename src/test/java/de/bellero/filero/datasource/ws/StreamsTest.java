/*
 * Tests for the binary and text streams held by record attributes. Streams are written by record
 * id and attribute, through a stored stream reference, or by setting an in-memory stream on the
 * record before a save, and then read back. Further tests cover stream metadata, link files,
 * preview images and documents added under a parent. The last test checks which stream values an
 * attribute accepts.
 */
package de.bellero.filero.datasource.ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroFileStream;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroStream;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.impl.InMemoryFileroBinaryStream;
import de.bellero.filero.datasource.impl.InMemoryFileroTextStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class StreamsTest extends WebServiceTestBase {

	/**
	 * Four bytes reaching both ends of the byte range, 0 and 255.
	 */
	private static final byte[] CONTENT = { 0, 1, 2, (byte) 255 };

	@Test
	void binaryStreamsReadBackByteForByte() {
		FileroRecord document = saveDocument("a", null);
		// Only the file name is given; the stream reads back with media type application/pdf.
		connection.setBinaryStream(document.getId(), FILE, "scan.pdf", new ByteArrayInputStream(CONTENT));
		// try-with-resources closes the opened stream after the checks.
		try (FileroBinaryStream stream = connection.openBinaryStream(document.getId(), "file")) {
			assertArrayEquals(CONTENT, stream.getBytes());
			assertEquals(List.of("scan.pdf", "application/pdf"), List.of(stream.getFileName(), stream.getMediaType()));
		}

		// A saved record's FILE value is a reference to the stored stream and can stand in for
		// record id and attribute when writing and reading.
		FileroStream reference = connection.getRecord(document.getId()).get(FILE);
		// 40,000 random bytes from a fixed seed, so each run writes the same content, far larger
		// than CONTENT.
		byte[] large = new byte[40_000];
		new Random(1).nextBytes(large);
		connection.setBinaryStream(reference, "large.bin", new ByteArrayInputStream(large));
		assertArrayEquals(large, connection.openBinaryStream(reference).getBytes());

		// An in-memory stream set on the record is stored by the save, after which the attribute
		// holds a reference again.
		document.set(FILE, new InMemoryFileroBinaryStream("note.txt", "text/plain", CONTENT));
		connection.setRecord(document);
		assertTrue(document.get(FILE).isReference());
		FileroBinaryStream stored = connection.openBinaryStream(document.getId(), FILE);
		assertEquals(List.of("note.txt", "text/plain"), List.of(stored.getFileName(), stored.getMediaType()));
		assertArrayEquals(CONTENT, stored.getBytes());
	}

	@Test
	void textStreamsReadBackTheirText() {
		FileroRecord document = saveDocument("a", null);
		// A non-ASCII prefix followed by 20,000 more characters, so the read-back must keep both
		// the encoding and the full length.
		String text = "Grüße " + "x".repeat(20_000);
		connection.setTextStream(document.getId(), NOTES, "notes.txt", new StringReader(text));
		assertEquals(text, connection.openTextStream(document.getId(), "notes").getString());

		document.set(NOTES, new InMemoryFileroTextStream("todo.txt", "call back"));
		connection.setRecord(document);
		// The reference read after the save opens the stream with its file name, and writing
		// through it replaces the content.
		assertEquals("todo.txt", connection.openTextStream(document.get(NOTES)).getFileName());
		connection.setTextStream(document.get(NOTES), "done.txt", new StringReader("done"));
		assertEquals("done", connection.openTextStream(document.getId(), NOTES).getString());
	}

	@Test
	void metadataAndLinkFileOfAStream() throws IOException {
		FileroRecord document = saveDocument("a", null);
		connection.setBinaryStream(document.getId(), "file", "scan.pdf", new ByteArrayInputStream(CONTENT));
		FileroStreamMetadata metadata = connection.getStreamMetadata(document.getId(), FILE);
		// The size 4 is the length of CONTENT.
		assertEquals(List.of("scan.pdf", "application/pdf", 4L), List.of(metadata.getFileName(), metadata.getMediaType(), metadata.getSize()));
		FileroFileStream file = connection.getStreamLinkFile(document.getId(), "file");
		assertEquals("scan.pdf", file.getFileName());
		assertArrayEquals(CONTENT, file.getInputStream().readAllBytes());
		// Asking for metadata of the notes attribute, where nothing was stored, fails with status
		// 4044.
		assertTrue(assertThrows(FileroException.class, () -> connection.getStreamMetadata(document.getId(), "notes")).hasStatusCode(4044));
	}

	@Test
	void previewsComeAtTheAskedSize() throws IOException {
		// A 40 by 20 image filled red serves as the PNG source.
		BufferedImage red = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = red.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 40, 20);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		FileroRecord document = saveDocument("a", null);
		connection.setBinaryStream(document.getId(), "file", "scan.png", new ByteArrayInputStream(png.toByteArray()));

		// Asking for 80 by 40 gives a preview of exactly that size whose far corner pixel is still
		// red.
		BufferedImage preview = ImageIO.read(new ByteArrayInputStream(connection.getStreamPreviewImage(document.getId(), FILE, 80, 40)));
		assertEquals(List.of(80, 40), List.of(preview.getWidth(), preview.getHeight()));
		assertEquals(Color.RED.getRGB(), preview.getRGB(79, 39));
		// Without a size the preview comes at 128 by 128.
		preview = ImageIO.read(new ByteArrayInputStream(connection.getStreamPreviewImage(document.getId(), "file")));
		assertEquals(List.of(128, 128), List.of(preview.getWidth(), preview.getHeight()));

		connection.setBinaryStream(document.getId(), "file", "scan.pdf", new ByteArrayInputStream(CONTENT));
		// The four bytes stored as a PDF are no image, yet the preview still comes at the asked 30
		// by 50 with a white pixel at (1, 1).
		preview = ImageIO.read(new ByteArrayInputStream(connection.getStreamPreviewImage(document.getId(), "file", 30, 50)));
		assertEquals(List.of(30, 50, Color.WHITE.getRGB()), List.of(preview.getWidth(), preview.getHeight(), preview.getRGB(1, 1)));
	}

	@Test
	void documentsAreAddedUnderTheirParent() {
		FileroRecord customer = saveCustomer("ACME");
		// The new record goes under the parent in its node .customers.active, takes "Letter" as
		// identifier and is of the class named last; the class invoice fails below.
		long id = connection.addDocument(customer.getId(), "letter.pdf", new ByteArrayInputStream(CONTENT), "Letter", "document");
		FileroRecord letter = connection.getRecord(id);
		assertEquals(List.of(customer.getId(), ".customers.active", "Letter"),
				List.of(letter.getParentId(), letter.getArchiveNodePath(), letter.getIdentifier()));
		assertEquals("letter.pdf", connection.openBinaryStream(letter.get(FILE)).getFileName());

		// The deprecated form takes the content as a byte array before the file name.
		@SuppressWarnings("deprecation")
		long old = connection.addDocument(customer.getId(), CONTENT, "old.pdf", "Old letter", "document");
		assertEquals("Old letter", connection.getRecordDescriptor(old).getIdentifier());
		assertArrayEquals(CONTENT, connection.openBinaryStream(old, "file").getBytes());
		assertThrows(FileroException.class, () -> connection.addDocument(customer.getId(), "a.pdf",
				new ByteArrayInputStream(CONTENT), "A", "invoice"));
	}

	@Test
	void streamValuesFollowTheRulesOfTheirAttribute() {
		FileroRecord fresh = connection.newRecord(Cls.document, Node.DOCUMENTS);
		// A new record has no stream yet, while a saved one holds a reference to its own record
		// that is not data access.
		assertNull(fresh.get(FILE));
		FileroRecord stored = saveDocument("a", null);
		FileroStream reference = stored.get(FILE);
		assertTrue(reference.isReference() && !reference.isDataAccess());
		assertEquals(stored.getId(), reference.getRecordId());

		stored.set(FILE, reference);
		// Setting the record's own reference back counts as no change.
		assertFalse(stored.isChanged());
		FileroStream othersReference = saveDocument("b", null).get(FILE);
		// Another record's reference, a text stream on FILE and a binary stream on NOTES are each
		// refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> stored.set(FILE, othersReference));
		assertThrows(IllegalArgumentException.class, () -> fresh.set(FILE, new InMemoryFileroTextStream("a.txt", "x")));
		assertThrows(IllegalArgumentException.class,
				() -> fresh.set(NOTES, new InMemoryFileroBinaryStream("a.txt", null, "x".getBytes(StandardCharsets.UTF_8))));
	}

}
