package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroTextStream;

import java.io.Reader;
import java.io.StringReader;

/**
 * A {@link FileroTextStream} implementation with data maintained in-memory.
 *
 */
public class InMemoryFileroTextStream extends AbstractFileroStream implements FileroTextStream {

  private final String data;

  /**
   * Creates a reference to some textual data of a record.
   *
   * @param recordId
   * @param attributeName
   */
  public InMemoryFileroTextStream(long recordId, String attributeName) {
    super(recordId, attributeName);
    this.data = null;
  }

  /**
   * Creates a reference to some textual data of a record.
   *
   * @param recordId
   * @param attributeName
   * @param fileName
   *          the name of the file
   * @param data
   *          the textual data
   */
  public InMemoryFileroTextStream(long recordId, String attributeName, String fileName, String data) {
    super(recordId, attributeName, fileName);
    this.data = data;
  }

  /**
   * Creates a direct access to some textual data.
   * 
   * @param fileName
   *          the name of the file
   * @param data
   *          the textual data
   */
  public InMemoryFileroTextStream(String fileName, String data) {
    super(fileName);
    this.data = data;
  }

  // reference or value access

  @Override
  public boolean isDataAccess() {
    // An empty string still counts as data access; only null turns it off.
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
  public Reader getReader() {
    this.ensureDataAccess();
    // Each call returns a new reader that starts at the beginning of the text.
    return new StringReader(this.data);
  }

  @Override
  public String getString() {
    this.ensureDataAccess();
    return this.data;
  }

}
