/*
 * Gives records a shared base: subclasses supply the attribute list, IDs and class name, and this
 * code builds typed attribute access, change tracking, a cache of eagerly loaded referenced
 * records, data copying and a Map view on top of them. Schema-based getters and setters first pass
 * getAttributeChecked, which rejects definitions of another class or unknown names. An attribute
 * marked changed also marks its record changed, and clearing the record's flag clears every
 * attribute flag. References are only readable after a subclass has stored them with
 * setReferencedRecord or setReferencedRecords. Equality and hashing use only the class name and
 * ID.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.util.ArgChecks;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class partially implements {@link FileroRecord}s.
 *
 */
public abstract class AbstractFileroRecord implements FileroRecord, Map<String, Object> {

  /**
   * Held only for subclasses through getFileroClass; the class checks here use getFileroClassName
   * instead.
   */
  private final FileroClass fileroClass;
  /**
   * Record-level dirty flag: any attribute's setChanged(true) sets it, and setChanged(false)
   * clears it together with all attribute flags.
   */
  private boolean changed = false;
  /**
   * Only stored and returned here; no method in this class reads it to decide anything.
   */
  private boolean ignoreIdenticalChanges = false;

  /**
   * Eagerly loaded records of reference attributes, keyed by attribute name. Values are single records or lists of records.
   */
  private Map<String, Object> referencedRecords;

  /**
   * Basic record constructor. Null values for input parameters are permitted.
   *
   * @param fileroClass
   *          the {@link FileroClass} that defines this {@link FileroRecord}
   */
  protected AbstractFileroRecord(FileroClass fileroClass) {
    this.fileroClass = fileroClass;
  }

  protected FileroClass getFileroClass() {
    return fileroClass;
  }

  // common standard implementations

  @Override
  public boolean isNew() {
    // IDs of zero or below count as unsaved, so a temporary ID such as -5 keeps the record new.
    return getId() <= 0;
  }

  protected abstract void doSetId(long id);

  protected abstract void doSetParentId(long parentId);

  protected abstract void setIdentifier(String identifier);

  @Override
  public void setTemporaryId(final long id) {
    // The newness check runs before the argument check, so a saved record throws
    // IllegalStateException even for a valid negative id.
    if (!isNew()) {
      throw new IllegalStateException("Temporary ID can only be set on new records.");
    }
    // Zero is accepted, since only values above zero would make the record look saved.
    if (id > 0) {
      String msg = "Temporary FILERO IDs must not be positive!"; //$NON-NLS-1$
      throw new IllegalArgumentException(msg);
    }
    doSetId(id);
  }

  @Override
  public void setTemporaryIdentifier(String identifier) {
    // Unlike setTemporaryId, no newness check is made here.
    setIdentifier(identifier);
  }

  @Override
  public boolean isChanged() {
    return changed;
  }

  protected void setChanged(boolean changed) {
    this.changed = changed;
    // Only the false case cascades; setting true leaves attribute flags as they are. The cast
    // requires every attribute from getAttributes to extend AbstractAttribute.
    if (!changed) {
      // reset all attributes
      for (Attribute attr : this.getAttributes()) {
        ((AbstractAttribute) attr).setChanged(false);
      }
    }
  }

  @Override
  public boolean isIgnoreIdenticalChanges() {
    return ignoreIdenticalChanges;
  }

  @Override
  public void setIgnoreIdenticalChanges(boolean ignoreIdenticalChanges) {
    this.ignoreIdenticalChanges = ignoreIdenticalChanges;
  }

  @Override
  public boolean isFileroClass(FileroSchema.Class fileroClass) {
    // Compares the definition's name() with the record's class name string.
    return fileroClass.name().equals(getFileroClassName());
  }

  @Override
  public boolean hasParent() {
    // A parent exists whenever getParentId returns non-null, whatever its number.
    return getParentId() != null;
  }

  protected abstract void setArchiveNodeId(long archiveNodeId);

  // Attributes

  @Override
  public List<String> getAttributeNames() {
    // Names come out in the order getAttributes returns them.
    List<Attribute> attributes = getAttributes();
    List<String> names = new ArrayList<>(attributes.size());
    for (Attribute attribute : attributes) {
      names.add(attribute.getName());
    }
    return names;
  }

  @Override
  public Attribute getAttribute(String name) {
    List<Attribute> attributes = getAttributes();
    // Linear scan with exact, case-sensitive matching; the first match wins, and an unknown name
    // gives null rather than an exception.
    for (Attribute attribute : attributes) {
      if (attribute.getName().equals(name)) {
        return attribute;
      }
    }
    return null;
  }

  // Attribute Access on JavaAPI Level

  @Override
  public Attribute getAttribute(FileroSchema.Attribute<?> attributeDef) {
    return this.getAttribute(attributeDef.name());
  }

  @Override
  public <T> T get(FileroSchema.SinglevaluedAttribute<T> attrDef) throws FileroException {
    // getValue(type) then also rejects multivalued attributes and Java-type mismatches, as
    // AbstractAttribute shows.
    return this.getAttributeChecked(attrDef).getValue(attrDef.type());
  }

  @Override
  public <T> void set(FileroSchema.SinglevaluedAttribute<T> attrDef, T value) throws FileroException {
    // Only the class and name of attrDef are checked here; the value goes straight to the
    // attribute's setValue.
    this.getAttributeChecked(attrDef).setValue(value);
  }

  @Override
  public <T> List<T> get(FileroSchema.MultivaluedAttribute<T> attrDef) throws FileroException {
    return this.getAttributeChecked(attrDef).getValues(attrDef.type());
  }

  @Override
  public <T> void set(FileroSchema.MultivaluedAttribute<T> attrDef, List<T> values) throws FileroException {
    // The whole list is passed to setValue as one value.
    this.getAttributeChecked(attrDef).setValue(values);
  }

  @Override
  public boolean hasRefsLoaded(FileroSchema.ReferenceAttribute<?> attrDef) throws FileroException {
    Attribute attribute = this.getAttributeChecked(attrDef);
    // True as soon as an entry exists for the name, even when the stored value is null.
    return this.referencedRecords != null && this.referencedRecords.containsKey(attribute.getName());
  }

  @Override
  public FileroRecord getRef(FileroSchema.SinglevaluedReferenceAttribute<?> attrDef) throws FileroException {
    Attribute attribute = this.getAttributeChecked(attrDef);
    return this.getReferencedRecord(attribute.getName());
  }

  @Override
  public List<FileroRecord> getRefs(FileroSchema.MultivaluedReferenceAttribute<?> attrDef) throws FileroException {
    Attribute attribute = this.getAttributeChecked(attrDef);
    return this.getReferencedRecords(attribute.getName());
  }

  /**
   * Shared guard for all schema-based accessors: a null attrDef fails in ArgChecks, a definition
   * from another class throws naming both classes, and a name this record lacks throws as well.
   */
  private Attribute getAttributeChecked(FileroSchema.Attribute<?> attrDef) throws FileroException {
    ArgChecks.notNull(attrDef, "attrDef"); //$NON-NLS-1$
    if (!attrDef.fileroClass().name().equals(this.getFileroClassName())) {
      String msg = "The class of attribute %s#%s doesn't match this record's class %s.";
      msg = String.format(msg, attrDef.fileroClass().name(), attrDef.name(), this.getFileroClassName());
      throw new FileroException(msg);
    }

    Attribute attribute = this.getAttribute(attrDef.name());
    if (attribute == null) {
      String msg = "the record of class '%s' does not have an attribute '%s'";
      msg = String.format(msg, this.getFileroClassName(), attrDef.name());
      throw new FileroException(msg);
    }
    return attribute;
  }

  @Override
  public LocalDateTime get(FileroSchema.SinglevaluedAttribute<LocalDate> attrDefDate, FileroSchema.SinglevaluedAttribute<LocalTime> attrDefTime)
      throws FileroException {
    ArgChecks.notNull(attrDefDate, "attrDefDate"); //$NON-NLS-1$
    ArgChecks.notNull(attrDefTime, "attrDefTime"); //$NON-NLS-1$

    LocalDate date = this.get(attrDefDate);
    LocalTime time = this.get(attrDefTime);

    // Without a date there is no combined value, even if a time is stored; a missing time defaults
    // to midnight, so a stored date alone yields that date at 00:00.
    if (date == null) {
      return null;
    }

    if (time == null) {
      time = LocalTime.MIDNIGHT;
    }

    return LocalDateTime.of(date, time);
  }

  @Override
  public void set(FileroSchema.SinglevaluedAttribute<LocalDate> attrDefDate, FileroSchema.SinglevaluedAttribute<LocalTime> attrDefTime,
      LocalDateTime value) throws FileroException {
    ArgChecks.notNull(attrDefDate, "attrDefDate"); //$NON-NLS-1$
    ArgChecks.notNull(attrDefTime, "attrDefTime"); //$NON-NLS-1$

    // A null value clears both attributes; otherwise the value is split, so one at 14:30 on some
    // day stores that day and 14:30.
    LocalDate date = null;
    LocalTime time = null;
    if (value != null) {
      date = value.toLocalDate();
      time = value.toLocalTime();
    }

    // The date is written before the time; if the time write throws, the date is already changed.
    this.set(attrDefDate, date);
    this.set(attrDefTime, time);
  }

  /**
   * Returns the referenced {@link FileroRecord} of the specified attribute.
   *
   * @param attributeName
   * @return the referenced {@link FileroRecord}
   * @throws FileroException
   *           if the attribute is not of type reference or if the record references were not eagerly loaded
   */
  protected FileroRecord getReferencedRecord(String attributeName) throws FileroException {
    // The type check comes first, so a non-reference attribute throws even when an entry is cached
    // under its name.
    if (!this.getAttribute(attributeName).getType().equals(FileroDataType.REFERENCE)) {
      throw new FileroException("Only supported for reference attributes."); //$NON-NLS-1$
    }

    if (this.referencedRecords != null && this.referencedRecords.containsKey(attributeName)) {
      // A stored null means the reference was loaded and is empty, so null is returned rather than
      // an exception.
      return (FileroRecord) this.referencedRecords.get(attributeName);
    } else {
      String msg = "Records referenced by the attribute '%s' have not been eagerly loaded.";
      msg = String.format(msg, attributeName);
      throw new FileroException(msg);
    }
  }

  /**
   * Returns the referenced {@link FileroRecord}s of the specified attribute.
   *
   * @param attributeName
   * @return the referenced {@link FileroRecord}s
   * @throws FileroException
   *           if the attribute is not of type reference or if the record references were not eagerly loaded
   */
  @SuppressWarnings("unchecked")
  protected List<FileroRecord> getReferencedRecords(String attributeName) throws FileroException {
    if (!this.getAttribute(attributeName).getType().equals(FileroDataType.REFERENCE)) {
      throw new FileroException("Only supported for reference attributes."); //$NON-NLS-1$
    }

    if (this.referencedRecords != null && this.referencedRecords.containsKey(attributeName)) {
      // If a single record was stored under this name through setReferencedRecord, this cast
      // throws ClassCastException.
      List<FileroRecord> refRecords = (List<FileroRecord>) this.referencedRecords.get(attributeName);
      // A loaded null list becomes a fresh empty list that is not stored back; otherwise the
      // cached list itself is returned, so changes to it alter the cache.
      if (refRecords == null) {
        refRecords = new ArrayList<>();
      }
      return refRecords;
    } else {
      String msg = "Records referenced by the attribute '%s' have not been eagerly loaded.";
      msg = String.format(msg, attributeName);
      throw new FileroException(msg);
    }
  }

  protected void setReferencedRecord(String attributeName, FileroRecord record) {
    // The map is created lazily on the first store, so null means nothing has been loaded yet.
    if (this.referencedRecords == null) {
      this.referencedRecords = new HashMap<>();
    }
    // Replaces any earlier entry for the name; storing null still marks the reference as loaded.
    this.referencedRecords.put(attributeName, record);
  }

  protected void setReferencedRecords(String attributeName, List<FileroRecord> records) {
    if (this.referencedRecords == null) {
      this.referencedRecords = new HashMap<>();
    }
    // Single and multiple references share one map, so the last store for a name wins whatever its
    // kind.
    this.referencedRecords.put(attributeName, records);
  }

  protected void clearReferencedRecords(String attributeName) {
    if (this.referencedRecords != null) {
      // Removing the entry makes later reads throw again as not eagerly loaded.
      this.referencedRecords.remove(attributeName);
    }
  }

  protected void clearReferencedRecords() {
    // Drops all cached references at once, returning the record to its never-loaded state.
    this.referencedRecords = null;
  }

  /**
   * Sets the {@link FileroRecordData} of this record. ID and parent ID are only taken over if the record data is new; the values of all
   * attributes except ID generators and streams are overwritten.
   *
   * @param recordData
   *          to set
   * @throws FileroException
   *           if the FILERO classes do not match or an attribute value cannot be set
   */
  @Override
  public void setData(FileroRecordData recordData) throws FileroException {
    // check record class
    if (!this.getFileroClassName().equals(recordData.getFileroClassName())) {
      // Nothing has been copied when this throws, since the class check precedes every write.
      String msg = "The FILERO classes do not match! (record: %s; record data: %s)";
      msg = String.format(msg, this.getFileroClassName(), recordData.getFileroClassName());
      throw new FileroException(msg);
    }

    // set ID and parent-id if record is new
    // IDs for saved records are immutable
    if (recordData.isNew()) {
      // A new source hands over its ID, which may be a temporary one at or below zero; a saved
      // source leaves this record's ID and parent unchanged.
      this.doSetId(recordData.getId());

      if (recordData.getParentId() != null) {
        // A null parent in the data keeps the current parent rather than clearing it.
        this.setParentId(recordData.getParentId());
      }
    }

    // update the attributes
    for (String attributeName : recordData.getAttributeNames()) {
      // Attributes are looked up on this record by the data's names, in the data's order.
      Attribute attribute = this.getAttribute(attributeName);

      // ID-generators and streams must be excluded
      if (FileroDataType.ID_GENERATOR.equals(attribute.getType())) {
        // Skipped attributes keep their current values on this record.
        continue;
      }
      if (FileroDataType.STREAM.equals(attribute.getType())) {
        continue;
      }

      // overwrite the attribute
      Object value = recordData.getValue(attributeName);
      // The raw value goes through the attribute's setValue, which handles any conversion or
      // change flagging.
      attribute.setValue(value);
    }
  }

  /**
   * Returns a String that shows this record in a human-readable manner. It uses the values of the <code>getXXX()</code> methods.
   *
   * @see Object#toString()
   */
  @Override
  public String toString() {
    // Built from the getters, so subclass values show through, e.g. FileroRecord:Name(id=-1,
    // parentId=null, archiveNodeId=...).
    return "FileroRecord:" + this.getFileroClassName() + "(" + "id=" + this.getId() + ", parentId=" + this.getParentId() + ", archiveNodeId="
        + this.getArchiveNodeId() + ")";
  }

  /**
   * Base implementation of {@link FileroRecord.Attribute} belonging to this record.
   *
   */
  protected abstract class AbstractAttribute implements Attribute {

    /**
     * Per-attribute dirty flag, separate from the record's; it starts false.
     */
    private boolean changed;

    @Override
    public FileroRecord getRecord() {
      // Being an inner class, every attribute stays bound to the record instance that created it.
      return AbstractFileroRecord.this;
    }

    /**
     * Returns true if the values of this attribute have been changed.
     */
    @Override
    public boolean isChanged() {
      return this.changed;
    }

    /**
     * Sets whether the values of this attribute have been changed; a change also marks the record as changed.
     *
     * @param changed
     *          true if the values of this attribute have been changed
     */
    protected void setChanged(boolean changed) {
      this.changed = changed;
      // Only true propagates upward; clearing an attribute leaves the record flag set until the
      // record's own setChanged(false).
      if (changed) {
        AbstractFileroRecord.this.setChanged(true);
      }
    }

    @Override
    public <T> T getValue(FileroDataType<T> type) throws FileroException {
      ArgChecks.notNull(type, "type"); //$NON-NLS-1$
      if (this.isMultivalued()) {
        throw new FileroException("Cannot read single-value from a multi-value attribute."); //$NON-NLS-1$
      }

      // Exact equality of Java classes is required, not assignability, so a subtype or supertype
      // request is rejected.
      if (!this.getType().javaType().equals(type.javaType())) {
        String msg = "the Java type %s is not compatible with the attribute type %s";
        msg = String.format(msg, type, this.getType());
        throw new FileroException(msg);
      }

      // A null stored value casts to null.
      return type.javaType().cast(this.getValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getValues(FileroDataType<T> type) throws FileroException {
      ArgChecks.notNull(type, "type"); //$NON-NLS-1$
      if (!this.isMultivalued()) {
        throw new FileroException("Cannot read multi-value from a single-value attribute."); //$NON-NLS-1$
      }

      if (!this.getType().javaType().equals(type.javaType())) {
        String msg = "the Java type %s is not compatible with the attribute type %s";
        msg = String.format(msg, type, this.getType());
        throw new FileroException(msg);
      }

      // Only the declared type is compared; the list's elements are not checked, hence the
      // unchecked cast.
      return (List<T>) this.getValue();
    }

    @Override
    public FileroRecord getRef() throws FileroException {
      if (this.isMultivalued()) {
        throw new FileroException("Cannot read single-value from a multi-value attribute."); //$NON-NLS-1$
      }

      // Delegates to the record's cache, so it throws unless this reference was eagerly loaded.
      return AbstractFileroRecord.this.getReferencedRecord(this.getName());
    }

    @Override
    public List<FileroRecord> getRefs() throws FileroException {
      if (!this.isMultivalued()) {
        throw new FileroException("Cannot read multi-value from a single-value attribute."); //$NON-NLS-1$
      }

      return AbstractFileroRecord.this.getReferencedRecords(this.getName());
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if ((obj instanceof AbstractAttribute) == false) {
        return false;
      }

      AbstractAttribute other = (AbstractAttribute) obj;

      // Attributes are equal by class name and attribute name alone, so the same attribute of two
      // different records of one class is equal; values are ignored.
      if (!this.getRecord().getFileroClassName().equals(other.getRecord().getFileroClassName())) {
        return false;
      }

      if (!this.getName().equals(other.getName())) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes the same two fields equals compares, keeping the two consistent.
      result = prime * result + this.getRecord().getFileroClassName().hashCode();
      result = prime * result + this.getName().hashCode();
      return result;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Accepts any FileroRecord implementation, not only subclasses of this one.
    if ((obj instanceof FileroRecord) == false) {
      return false;
    }
    FileroRecord other = (FileroRecord) obj;

    if (!this.getFileroClassName().equals(other.getFileroClassName())) {
      return false;
    }

    // Two new records of one class with the same temporary ID, e.g. both -1, count as equal.
    if (this.getId() != other.getId()) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + this.getFileroClassName().hashCode();
    // Because setTemporaryId and setData can change the ID, the hash changes with it.
    result = prime * result + Long.hashCode(this.getId());
    return result;
  }

  @Override
  public int size() {
    // Counts attributes only; the three ID keys that keySet adds are not counted.
    return this.getAttributes().size();
  }

  @Override
  public boolean isEmpty() {
    return this.size() == 0;
  }

  @Override
  public boolean containsKey(Object key) {
    // Only attribute names count here; the ID keys accepted by get and keySet are not checked.
    return this.getAttribute(key.toString()) != null;
  }

  @Override
  public Object get(Object key) {
    // The three ID keys are tested first, so an attribute with one of those names cannot be
    // reached here; other keys yield the Attribute object itself, not its value, or null.
    if ("id".equals(key.toString())) {
      return this.getId();
    }
    if ("parentId".equals(key.toString())) {
      return this.getParentId();
    }
    if ("archiveNodeId".equals(key.toString())) {
      return this.getArchiveNodeId();
    }
    return this.getAttribute(key.toString());
  }

  @Override
  public Attribute put(String key, Object value) {
    // The Map view cannot be changed through put, remove, putAll or clear; each throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsValue(Object value) {
    // Values are matched as names here: the three ID key names and any attribute name count as
    // contained, and any other non-String returns false.
    if ("id".equals(value)) {
      return true;
    }
    if ("parentId".equals(value)) {
      return true;
    }
    if ("archiveNodeId".equals(value)) {
      return true;
    }
    if (!(value instanceof String)) {
      return false;
    }
    return this.getAttribute((String) value) != null;
  }

  @Override
  public Attribute remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends String, ?> m) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> keySet() {
    // A fresh set on each call; an attribute named like one of the three ID keys merges into one
    // element.
    HashSet<String> keys = new HashSet<>(this.getAttributeNames());
    keys.add("id");
    keys.add("parentId");
    keys.add("archiveNodeId");
    return keys;
  }

  @Override
  public Collection<Object> values() {
    // Unsupported, although entrySet does expose values.
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    Set<Entry<String, Object>> entrySet = new HashSet<>();
    // Built eagerly from keySet and get, so each entry is a snapshot: the ID value for the three
    // ID keys, the Attribute object otherwise.
    this.keySet().forEach(key -> entrySet.add(new EntryImpl(key, this.get(key))));
    return entrySet;
  }

  /**
   * Immutable entry without its own equals or hashCode, so the HashSet in entrySet holds entries
   * by identity.
   */
  private static class EntryImpl implements Entry<String, Object> {

    private final String key;
    private final Object value;

    public EntryImpl(String key, Object value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public Object setValue(Object value) {
      // Entries cannot write back to the record.
      throw new UnsupportedOperationException();
    }

  }
}
