/*
 * Holds the state shared by stream values, which take two forms: a reference to an attribute of a
 * saved record, given by a positive record ID and non-blank attribute name, or direct data access
 * named by a file. Getters for each form call ensureReference or ensureDataAccess first and throw
 * IllegalStateException when that form is absent; subclasses decide data access through
 * isDataAccess.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroStream;
import de.bellero.filero.datasource.util.ArgChecks;

/**
 * Superclass for {@link FileroStream}s.
 *
 */
public abstract class AbstractFileroStream implements FileroStream {

  private final long recordId;
  private final String attributeName;
  private final String fileName;

  protected AbstractFileroStream(long recordId, String attributeName) {
    this(ArgChecks.positive(recordId, "recordId"), ArgChecks.notBlank(attributeName, "attributeName"), null);
  }

  protected AbstractFileroStream(String fileName) {
    // A record ID of -1 with a null name makes isReference false for file-only streams.
    this(-1, null, ArgChecks.notBlank(fileName, "fileName"));
  }

  /**
   * Arguments are not validated here, so a reference can also carry a file name.
   */
  protected AbstractFileroStream(long recordId, String attributeName, String fileName) {
    this.recordId = recordId;
    this.attributeName = attributeName;
    this.fileName = fileName;
  }

  @Override
  public boolean isReference() {
    // Both parts are required; a positive ID with a null name from the three-argument constructor
    // is no reference.
    return this.recordId > 0 && this.attributeName != null;
  }

  @Override
  public long getRecordId() {
    this.ensureReference();
    return this.recordId;
  }

  @Override
  public String getAttributeName() {
    this.ensureReference();
    return this.attributeName;
  }

  @Override
  public String getFileName() {
    // The file name is only readable while the subclass reports data access, even when one was
    // set.
    this.ensureDataAccess();
    return this.fileName;
  }

  protected void ensureReference() {
    if (!this.isReference()) {
      throw new IllegalStateException("This FileroStream is not a reference.");
    }
  }

  protected void ensureDataAccess() {
    if (!this.isDataAccess()) {
      throw new IllegalStateException("This FileroStream does not provide direct access to data.");
    }
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();

    s.append("FileroStream[");

    s.append(this.getClass().getSimpleName());

    s.append(", isReference=");
    if (this.isReference()) {
      s.append("(");
      s.append(this.recordId);
      s.append(", ");
      s.append(this.attributeName);
      s.append(")");
    } else {
      s.append("no");
    }

    s.append(", isDataAccess=");
    if (this.isDataAccess()) {
      s.append("yes");
    } else {
      s.append("no");
    }

    s.append("]");

    return s.toString();
  }
}
