package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A {@link FileroBinaryStream} implementation with data maintained in-memory.
 *
 */
public class InMemoryFileroBinaryStream extends AbstractFileroStream implements FileroBinaryStream {

  private final String mediaType;
  private final byte[] data;

  /**
   * Creates a reference to some binary data of a record.
   *
   * @param recordId
   * @param attributeName
   */
  public InMemoryFileroBinaryStream(long recordId, String attributeName) {
    super(recordId, attributeName);
    this.mediaType = null;
    this.data = null;
  }

  /**
   * Creates a reference to some binary data of a record.
   *
   * @param recordId
   * @param attributeName
   * @param fileName
   *          the name of the file
   * @param mediaType
   *          the media type, formerly known as MIME type
   * @param data
   *          the binary data
   */
  public InMemoryFileroBinaryStream(long recordId, String attributeName, String fileName, String mediaType, byte[] data) {
    super(recordId, attributeName, fileName);
    this.mediaType = mediaType;
    // The array is stored without copying, so later changes by the caller show through.
    this.data = data;
  }

  /**
   * Creates a direct access to some binary data.
   * 
   * @param fileName
   *          the name of the file
   * @param mediaType
   *          the media type, formerly known as MIME type
   * @param data
   *          the binary data
   */
  public InMemoryFileroBinaryStream(String fileName, String mediaType, byte[] data) {
    super(fileName);
    this.mediaType = mediaType;
    this.data = data;
  }

  // reference or value access

  @Override
  public boolean isDataAccess() {
    // Data access depends only on non-null data; an empty array still counts as available.
    return this.data != null;
  }

  @Override
  public boolean isEmpty() {
    this.ensureDataAccess();

    // After ensureDataAccess the data is never null, so this always returns false.
    if ((this.getFileName() != null) || (this.data != null)) {
      return false;
    }

    return true;
  }

  @Override
  public String getMediaType() {
    this.ensureDataAccess();
    return this.mediaType;
  }

  @Override
  public InputStream getInputStream() {
    this.ensureDataAccess();
    // Each call returns a new stream starting at the first byte.
    return new ByteArrayInputStream(this.data);
  }

  // Data access

  @Override
  public byte[] getBytes() {
    this.ensureDataAccess();
    // Returns the internal array itself, so changes to it also change this stream.
    return this.data;
  }

  // nothing to close for in-memory data

  @Override
  public void close() {
    return;
  }

}
