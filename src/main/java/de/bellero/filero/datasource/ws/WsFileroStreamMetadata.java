/*
 * Carries a stream's file name, media type and size in bytes, with no further logic.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroStreamMetadata;

final class WsFileroStreamMetadata implements FileroStreamMetadata {

	private String fileName;
	private String mediaType;
	private long size;

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getMediaType() {
		return mediaType;
	}

	@Override
	public long getSize() {
		return size;
	}

}
