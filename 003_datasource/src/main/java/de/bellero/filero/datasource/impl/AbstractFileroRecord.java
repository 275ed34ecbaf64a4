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
 * Abstract base implementation of a FILERO record. Subclasses have to extend this
 * class and implement the abstract methods.
 */
public abstract class AbstractFileroRecord implements FileroRecord, Map<String, Object>
{
  /**
   * Fixed at construction; attribute definitions from another class are rejected by name
   * comparison in getAttributeChecked, not by this reference.
   */
  private final FileroClass fileroClass;

  /**
   * Record-level flag only; isChanged() also reports true for any new record regardless of this
   * value.
   */
  private boolean changed = false;

  private boolean ignoreIdenticalChanges = false;

  /**
   * Created lazily on the first setReferencedRecord(s) call. A key that is present means the
   * references were loaded, even if its value is null.
   */
  private Map<String, Object> referencedRecords;

  /**
   * Creates an instance of this abstract class.
   *
   * @param fileroClass the FileroClass this record belongs to
   */
  protected AbstractFileroRecord(FileroClass fileroClass)
  {
    this.fileroClass = fileroClass;
  }

  protected FileroClass getFileroClass()
  {
    return fileroClass;
  }

  @Override
  public boolean isNew()
  {
    // IDs of zero or below count as not yet persisted, which is why temporary IDs must be
    // non-positive.
    return getId() <= 0;
  }

  /**
   * Sets the ID of this FileroRecord.
   *
   * @param id the new ID of this record
   */
  protected abstract void setId(long id);

  /**
   * Sets the identifier of this FileroRecord.
   *
   * @param identifier the new FILERO attribute identifier of this record
   */
  protected abstract void setIdentifier(String identifier);

  @Override
  public void setTemporaryId(long id)
  {
    // A positive temporary ID would make isNew() return false and the record would look persisted.
    // Zero and negative values are accepted.
    if (id > 0)
    {
      String msg = "Temporary FILERO IDs must not be positive!";
      throw new IllegalArgumentException(msg);
    }
    setId(id);
  }

  @Override
  public void setTemporaryIdentifier(String identifier)
  {
    setIdentifier(identifier);
  }

  /**
   * Sets the archive node ID of this FileroRecord.
   *
   * @param archiveNodeId the new archive node ID of this record
   */
  protected abstract void setArchiveNodeId(long archiveNodeId);

  @Override
  public boolean isChanged()
  {
    // A new record is always reported as changed, even after setChanged(false).
    return changed || isNew();
  }

  /**
   * Sets the changed state of this record.
   *
   * @param changed true if this record is changed; false otherwise
   */
  protected void setChanged(boolean changed)
  {
    this.changed = changed;

    // reset also the changed state of all attributes
    if (!changed)
    {
      for (Attribute attr : getAttributes())
      {
        ((AbstractAttribute) attr).setChanged(false);
      }
    }
  }

  @Override
  public boolean isIgnoreIdenticalChanges()
  {
    return ignoreIdenticalChanges;
  }

  @Override
  public void setIgnoreIdenticalChanges(boolean ignoreIdenticalChanges)
  {
    this.ignoreIdenticalChanges = ignoreIdenticalChanges;
  }

  @Override
  public boolean isFileroClass(FileroSchema.Class fileroClass)
  {
    // Compares by class name only. A null argument throws NullPointerException.
    return fileroClass.name().equals(getFileroClassName());
  }

  @Override
  public boolean hasParent()
  {
    return getParentId() != null;
  }

  @Override
  public List<String> getAttributeNames()
  {
    List<Attribute> attributes = getAttributes();
    List<String> names = new ArrayList<>(attributes.size());
    for (Attribute attribute : attributes)
    {
      names.add(attribute.getName());
    }
    return names;
  }

  @Override
  public Attribute getAttribute(String name)
  {
    List<Attribute> attributes = getAttributes();
    for (Attribute attribute : attributes)
    {
      // Linear scan with exact, case-sensitive match. The first attribute with that name wins;
      // null is returned when none matches.
      if (attribute.getName().equals(name))
      {
        return attribute;
      }
    }
    return null;
  }

  @Override
  public Attribute getAttribute(FileroSchema.Attribute<?> attributeDef)
  {
    return getAttribute(attributeDef.name());
  }

  @Override
  public <T> T get(FileroSchema.SinglevaluedAttribute<T> attrDef) throws FileroException
  {
    return getAttributeChecked(attrDef).getValue(attrDef.type());
  }

  @Override
  public <T> void set(FileroSchema.SinglevaluedAttribute<T> attrDef, T value) throws FileroException
  {
    getAttributeChecked(attrDef).setValue(value);
  }

  @Override
  public <T> List<T> get(FileroSchema.MultivaluedAttribute<T> attrDef) throws FileroException
  {
    return getAttributeChecked(attrDef).getValues(attrDef.type());
  }

  @Override
  public <T> void set(FileroSchema.MultivaluedAttribute<T> attrDef, List<T> values) throws FileroException
  {
    getAttributeChecked(attrDef).setValue(values);
  }

  @Override
  public boolean hasRefsLoaded(FileroSchema.ReferenceAttribute<?> attrDef) throws FileroException
  {
    Attribute attribute = getAttributeChecked(attrDef);
    // Only reports whether the name key is present; the stored value may still be null.
    return referencedRecords != null && referencedRecords.containsKey(attribute.getName());
  }

  @Override
  public FileroRecord getRef(FileroSchema.SinglevaluedReferenceAttribute<?> attrDef)
          throws FileroException
  {
    Attribute attribute = getAttributeChecked(attrDef);
    return getReferencedRecord(attribute.getName());
  }

  @Override
  public List<FileroRecord> getRefs(FileroSchema.MultivaluedReferenceAttribute<?> attrDef)
          throws FileroException
  {
    Attribute attribute = getAttributeChecked(attrDef);
    return getReferencedRecords(attribute.getName());
  }

  private Attribute getAttributeChecked(FileroSchema.Attribute<?> attrDef) throws FileroException
  {
    ArgChecks.notNull(attrDef, "attrDef");

    // Checked before the attribute lookup, so a definition from another class fails here even if
    // an attribute of the same name exists.
    if (!attrDef.fileroClass().name().equals(getFileroClassName()))
    {
      String msg = "The class of attribute %s#%s doesn't match this record's class %s.";
      msg = String.format(msg, attrDef.fileroClass().name(), attrDef.name(), getFileroClassName());
      throw new FileroException(msg);
    }

    Attribute attribute = getAttribute(attrDef.name());
    if (attribute == null)
    {
      String msg = "the record of class '%s' does not have an attribute '%s'";
      msg = String.format(msg, getFileroClassName(), attrDef.name());
      throw new FileroException(msg);
    }

    return attribute;
  }
  @Override
  public LocalDateTime get(FileroSchema.SinglevaluedAttribute<LocalDate> attrDefDate, FileroSchema.SinglevaluedAttribute<LocalTime> attrDefTime) throws FileroException
  {
    ArgChecks.notNull(attrDefDate, "attrDefDate");
    ArgChecks.notNull(attrDefTime, "attrDefTime");

    LocalDate date = get(attrDefDate);
    LocalTime time = get(attrDefTime);

    // A missing date yields null even when a time is set. A missing time with a date becomes
    // midnight, e.g. 2020-05-01 with no time gives 2020-05-01T00:00.
    if (date == null)
    {
      return null;
    }
    else
    {
      if (time == null)
      {
        time = LocalTime.MIDNIGHT;
      }
      return LocalDateTime.of(date, time);
    }
  }

  @Override
  public void set(FileroSchema.SinglevaluedAttribute<LocalDate> attrDefDate, FileroSchema.SinglevaluedAttribute<LocalTime> attrDefTime, LocalDateTime value)
      throws FileroException
  {
    ArgChecks.notNull(attrDefDate, "attrDefDate");
    ArgChecks.notNull(attrDefTime, "attrDefTime");

    LocalDate date = null;
    LocalTime time = null;

    // A null value clears both attributes. The date is written before the time, so if setting the
    // time fails the date has already been changed.
    if (value != null)
    {
      date = value.toLocalDate();
      time = value.toLocalTime();
    }

    set(attrDefDate, date);
    set(attrDefTime, time);
  }

  /**
   * Returns the FileroRecord from the references attribute with the given name.
   * <p>
   * Note that this currently only works for an attribute with cardinality [0..1].
   * <p>
   * Also note that currently only eagerly loaded may be returned. Otherwise, a FileroException
   * will be thrown. Evaluate the return value of {@link #hasRefsLoaded(FileroSchema.ReferenceAttribute)}
   * to check whether this attribute only contains a reference ID or a loaded record.
   *
   * @param attributeName the name of the reference attribute to get the record from
   * @return the FileroRecord from the reference attribute
   * @throws FileroException if the attribute is not a reference attribute or if the referenced
   *                  records have not been loaded
   */
  protected FileroRecord getReferencedRecord(String attributeName) throws FileroException
  {
    // getAttribute returns null for unknown names, so an unknown name throws NullPointerException
    // here rather than FileroException.
    if (!getAttribute(attributeName).getType().equals(FileroDataType.REFERENCE))
    {
      throw new FileroException("Only supported for reference attributes.");
    }

    // A present key with a null value returns null rather than throwing.
    if (referencedRecords != null && referencedRecords.containsKey(attributeName))
    {
      return (FileroRecord) referencedRecords.get(attributeName);
    }
    else
    {
      String msg = "Records referenced by the attribute '%s' have not been eagerly loaded.";
      msg = String.format(msg, attributeName);
      throw new FileroException(msg);
    }
  }

  /**
   * Returns the list of FileroRecords from the multivalued references attribute with the given
   * name.
   * <p>
   * Note that currently only eagerly loaded may be returned. Otherwise, a FileroException
   * will be thrown. Evaluate the return value of {@link #hasRefsLoaded(FileroSchema.ReferenceAttribute)}
   * to check whether this attribute only contains a reference IDs or the loaded records.
   *
   * @param attributeName the name of the reference attribute to get the record from
   * @return the FileroRecords from the reference attribute
   * @throws FileroException if the attribute is not a reference attribute or if the referenced
   *                  records have not been loaded
   */
  protected List<FileroRecord> getReferencedRecords(String attributeName) throws FileroException
  {
    if (!getAttribute(attributeName).getType().equals(FileroDataType.REFERENCE))
    {
      throw new FileroException("Only supported for reference attributes.");
    }

    if (referencedRecords != null && referencedRecords.containsKey(attributeName))
    {
      // Unchecked cast: if a single record was stored under this name, a ClassCastException occurs
      // at the caller.
      List<FileroRecord> refRecords = (List<FileroRecord>) referencedRecords.get(attributeName);
      // A loaded but null list is returned as a new empty list; that list is not stored back.
      if (refRecords == null)
      {
        refRecords = new ArrayList<>();
      }
      return refRecords;
    }
    else
    {
      String msg = "Records referenced by the attribute '%s' have not been eagerly loaded.";
      msg = String.format(msg, attributeName);
      throw new FileroException(msg);
    }
  }

  /**
   * Sets a FileroRecord to the references attribute with the given name.
   *
   * @param attributeName the name of the reference attribute to add the record to
   * @param record        the FileroRecord to be added
   */
  protected void setReferencedRecord(String attributeName, FileroRecord record)
  {
    if (referencedRecords == null)
    {
      referencedRecords = new HashMap<>();
    }
    // Replaces any earlier entry; passing null still marks the references as loaded.
    referencedRecords.put(attributeName, record);
  }

  /**
   * Sets a list of FileroRecords to the references attribute with the given name.
   *
   * @param attributeName the name of the reference attribute to add the record to
   * @param records       the FileroRecords to be added
   */
  protected void setReferencedRecords(String attributeName, List<FileroRecord> records)
  {
    if (referencedRecords == null)
    {
      referencedRecords = new HashMap<>();
    }
    referencedRecords.put(attributeName, records);
  }

  /**
   * Clears the FileroRecord from the references attribute with the given name.
   *
   * @param attributeName the name of the reference attribute to clear
   */
  protected void clearReferencedRecords(String attributeName)
  {
    if (referencedRecords != null)
    {
      // After removal, hasRefsLoaded reports false and the getters throw again.
      referencedRecords.remove(attributeName);
    }
  }

  /**
   * Clears the FileroRecords of all reference attributes.
   */
  protected void clearReferencedRecords()
  {
    referencedRecords = null;
  }

  @Override
  public void setData(FileroRecordData recordData) throws FileroException
  {
    if (!getFileroClassName().equals(recordData.getFileroClassName()))
    {
      String msg = "The FILERO classes do not match! (record: %s; record data: %s)";
      msg = String.format(msg, getFileroClassName(), recordData.getFileroClassName());
      throw new FileroException(msg);
    }

    // The ID and parent are copied only from new data, so a persisted record's own ID is never
    // overwritten by this call. A null parent ID leaves the existing parent unchanged.
    if (recordData.isNew())
    {
      // Keep original ID
      if (isNew())
      {
        setId(recordData.getId());
      }
      // Keep the parent record ID
      if (recordData.getParentId() != null)
      {
        setParentId(recordData.getParentId());
      }
    }

    for (String attributeName : recordData.getAttributeNames())
    {
      // An attribute name this record lacks gives null and a NullPointerException on the type
      // check.
      Attribute attribute = getAttribute(attributeName);

      // Ignore id generator and stream attributes
      if (!FileroDataType.ID_GENERATOR.equals(attribute.getType())
              && !FileroDataType.STREAM.equals(attribute.getType()))
      {
        Object value = recordData.getValue(attributeName);
        attribute.setValue(value);
      }
    }
  }

  protected abstract class AbstractAttribute implements Attribute
  {
    /**
     * Attribute-level flag. Setting true propagates to the record, but setting false does not
     * clear the record.
     */
    private boolean changed;

    @Override
    public FileroRecord getRecord()
    {
      return AbstractFileroRecord.this;
    }

    @Override
    public boolean isChanged()
    {
      return changed;
    }

    /**
     * Sets the changed state of this attribute.
     *
     * @param changed true if this attribute is changed; false otherwise
     */
    protected void setChanged(boolean changed)
    {
      this.changed = changed;
      if (changed)
      {
        // Also mark the record as changed
        AbstractFileroRecord.this.setChanged(true);
      }
    }

    @Override
    public <T> T getValue(FileroDataType<T> type) throws FileroException
    {
      ArgChecks.notNull(type, "type");

      if (isMultivalued())
      {
        throw new FileroException("Cannot read single-value from a multi-value attribute.");
      }

      // Requires the exact same Java class; subclasses or boxed and primitive pairs are not
      // treated as compatible.
      if (!getType().javaType().equals(type.javaType()))
      {
        String msg = "the Java type %s is not compatible with the attribute type %s";
        msg = String.format(msg, type, getType());
        throw new FileroException(msg);
      }

      return type.javaType().cast(getValue());
    }

    @Override
    public <T> List<T> getValues(FileroDataType<T> type) throws FileroException
    {
      ArgChecks.notNull(type, "type");

      if (!isMultivalued())
      {
        throw new FileroException("Cannot read multi-value from a single-value attribute.");
      }

      if (!getType().javaType().equals(type.javaType()))
      {
        String msg = "the Java type %s is not compatible with the attribute type %s";
        msg = String.format(msg, type, getType());
        throw new FileroException(msg);
      }

      // Unchecked cast: element types are not verified, only the declared attribute type.
      return (List<T>) getValue();
    }

    @Override
    public FileroRecord getRef() throws FileroException
    {
      if (isMultivalued())
      {
        throw new FileroException("Cannot read single-value from a multi-value attribute.");
      }
      return getReferencedRecord(getName());
    }

    @Override
    public List<FileroRecord> getRefs() throws FileroException
    {
      if (!isMultivalued())
      {
        throw new FileroException("Cannot read multi-value from a single-value attribute.");
      }
      return getReferencedRecords(getName());
    }
  }

  // Map<String, Object> => implementation with FileroRecord.Attributes

  @Override
  public int size()
  {
    return getAttributes().size();
  }

  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }

  @Override
  public boolean containsKey(Object key)
  {
    // Only attribute names count; "id", "parentId" and "archiveNodeId" return false here even
    // though get() answers them. A null key throws NullPointerException.
    return getAttribute(key.toString()) != null;
  }

  @Override
  public Object get(Object key)
  {
    // These three reserved keys take precedence over attributes with the same name. Other keys
    // return the Attribute object, not its value.
    if ("id".equals(key.toString()))
    {
      return getId();
    }
    else if ("parentId".equals(key.toString()))
    {
      return getParentId();
    }
    else if ("archiveNodeId".equals(key.toString()))
    {
      return getArchiveNodeId();
    }
    else
    {
      return getAttribute(key.toString());
    }
  }

  @Override
  public Attribute put(String key, Object value)
  {
    // The map view is read-only; changes go through set(...) or the attributes.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsValue(Object value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Attribute remove(Object key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends String,?> m)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> keySet()
  {
    // A new copy each call, so changes to it do not affect the record. It omits the reserved keys
    // get() accepts.
    return new HashSet<>(getAttributeNames());
  }

  @Override
  public Collection<Object> values()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Entry<String,Object>> entrySet()
  {
    throw new UnsupportedOperationException();
  }
}
