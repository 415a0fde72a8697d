package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroFileStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * A file that the web service answers with its whole content.
 */
final class WsFileroFileStream implements FileroFileStream {

	private String fileName;
	private String mediaType;
	/** Base64 encoded. */
	private String content;

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * The content is the same bytes whether read as text or as binary data.
	 */
	@Override
	public InputStream getInputStream(final boolean text) {
		// The content is decoded anew on every call, so each stream starts at the first byte. The
		// text flag makes no difference.
		return new ByteArrayInputStream(getContent());
	}

	byte[] getContent() {
		// Throws IllegalArgumentException if content is not valid Base64.
		return Base64.getDecoder().decode(content);
	}

	@Override
	public void close() {
		// nothing to release for content held in memory
	}

}
