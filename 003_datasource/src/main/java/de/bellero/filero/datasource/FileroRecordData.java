package de.bellero.filero.datasource;

import de.bellero.filero.datasource.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Data-Transfer-Object (DTO) for Filero-Records.
 * <p>
 * This class is a more generic and lightweight alternative to implementing
 * Filero's {@link FileroEntity} interface. {@link FileroRecord} objects
 * can be converted to objects from this class.
 * <p>
 * This class can be used to create new {@link FileroRecord}s and to update
 * existing ones.
 *
 */
public class FileroRecordData implements Serializable
{
    private static final long serialVersionUID = 7187659888923766477L;

    /**
     * Shared by all instances in the JVM, so temporary IDs stay unique across records. It starts
     * at -1 and counts down: the first new record gets -1, the next -2, and so on. That keeps
     * temporary IDs apart from saved IDs, because isNew() treats any ID <= 0 as not yet saved.
     */
    protected static AtomicLong NEXT_TEMP_ID = new AtomicLong( -1L );


    private long id;
    private Long parentId;
    private Long archiveNodeId;
    private String archiveNodePath;

    private final String fileroClassName;
    private final Map<String, Object> data   = new HashMap<>();
    private final Map<String, FileroDataType<?>> types  = new HashMap<>();




    /**
     * An ID of 0 counts as new under isNew(). The factories replace it with a negative temporary
     * ID straight away.
     */
    private FileroRecordData(FileroSchema.Class fileroClass)              { this(fileroClass, 0); }
    private FileroRecordData(String fileroClassName)                      { this(fileroClassName, 0); }

    private FileroRecordData(FileroSchema.Class fileroClass, long id)
    {
        ArgChecks.notNull(fileroClass, "fileroClass");

        fileroClassName   = fileroClass.name();
        this.id = id;

        // fill attribute types with static information only:
        for (FileroSchema.AbstractAttribute<?> attribute : fileroClass.attributes())
        {
            // Only types are filled in; data stays empty, so containsAttribute returns false until
            // a value is set.
            types.put(attribute.getName(), attribute.getType());
        }
    }

    private FileroRecordData(String fileroClassName, long id)
    {
        ArgChecks.notBlank(fileroClassName, "fileroClassName");

        this.fileroClassName = fileroClassName;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    private FileroRecordData(FileroRecord record, boolean changesOnlyForUpdate)
    {
        // archiveNodePath is not copied from the record, so it stays null for objects built this
        // way.
        id               = record.getId();
        parentId         = record.getParentId();
        archiveNodeId    = record.getArchiveNodeId();
        fileroClassName  = record.getFileroClassName();

        for (FileroRecord.Attribute attribute : record.getAttributes())
        {
            // The type is recorded even when the value is skipped below. getType therefore knows
            // attributes that containsAttribute reports as absent.
            types.put(attribute.getName(), attribute.getType());
            if (FileroDataType.STREAM.equals(attribute.getType()))
            {
                // The FileroRecordData object cannot take Filero streams into account currently.
                // When needed, they have to be handled outside of that class.
                continue;
            }

            // skip all values of attributes that have not changed (for updates):
            if (changesOnlyForUpdate && ! attribute.isChanged())
            {
                // Skipped attributes get no key at all, not a null entry. This lets callers tell
                // "unchanged" apart from "changed to null".
                continue;
            }

            Object value = attribute.getValue();
            if (value == null)
            {
                // An explicit null is stored as a key, so containsAttribute reports the attribute
                // and getValue returns null without throwing.
                data.put(attribute.getName(), null);
            }
            else
            {
                if (attribute.isMultivalued())
                {
                    // copy the values into a plain serializable List:
                    List<Object> list = (List<Object>)value;
                    // The copy decouples this object from the record's list, so later changes on
                    // either side do not show in the other.
                    data.put(attribute.getName(), new ArrayList<Object>(list));
                }
                else
                {
                    data.put(attribute.getName(), attribute.getValue());
                }
            }
        }
    }

    /**
     * Creates a new {@link FileroRecordData} object for creating a
     * new {@link FileroRecord} of the specified Filero class.
     *
     * @param fileroClassName  Name of the Filero class of the new record.
     * @param parentId         ID of the parent record of the new record.
     * @param archiveNodeId    ID of the archive path where the record should be saved (when saving a root element).
     * @return                 A {@link FileroRecordData} object for creating a new {@link FileroRecord}.
     * @throws FileroException If the Filero class name is blank.
     */
    public static FileroRecordData forNew(String fileroClassName, Long parentId, Long archiveNodeId) throws FileroException
    {
        FileroRecordData data = new FileroRecordData(fileroClassName);
        // getAndDecrement returns the current value before lowering the counter, so this record
        // takes the value the counter held. Two records built in different threads never get the
        // same temporary ID.
        data.setId        ( NEXT_TEMP_ID.getAndDecrement() );
        data.setParentId  ( parentId );
        data.setArchiveNodeId( archiveNodeId );
        return data;
    }

    /**
     * Creates a new {@link FileroRecordData} object for creating a
     * new {@link FileroRecord} of the specified Filero class.
     *
     * @param fileroClassName  Name of the Filero class of the new record.
     * @param parentId         ID of the parent record of the new record.
     * @param archiveNodePath  The archive path where the record should be saved (when saving a root element).
     * @return                 A {@link FileroRecordData} object for creating a new {@link FileroRecord}.
     * @throws FileroException If the Filero class name is blank.
     */
    public static FileroRecordData forNew(String fileroClassName, Long parentId, String archiveNodePath) throws FileroException
    {
        FileroRecordData data = new FileroRecordData(fileroClassName);
        // Same temporary-ID rule as the other forNew overloads. This one records the archive node
        // by path, so archiveNodeId stays null.
        data.setId        ( NEXT_TEMP_ID.getAndDecrement() );
        data.setParentId  ( parentId );
        data.setArchiveNodePath( archiveNodePath );
        return data;
    }

    /**
     * Creates a new {@link FileroRecordData} object for creating a
     * new {@link FileroRecord} of the specified Filero class.
     *
     * @param fileroClass      Filero class of the new record.
     * @param parentId         ID of the parent record of the new record.
     * @param archiveNode      The archive path where the record should be saved (when saving a root element).
     * @return                 A {@link FileroRecordData} object for creating a new {@link FileroRecord}.
     * @throws FileroException If the Filero class is <code>null</code>.
     */
    public static FileroRecordData forNew(FileroSchema.Class fileroClass, Long parentId, FileroSchema.ArchiveNode archiveNode) throws FileroException
    {
        // This constructor fills the attribute types from the class schema, so getType works
        // before any value is set. The String-based overloads leave types empty.
        FileroRecordData data = new FileroRecordData(fileroClass);
        data.setId        ( NEXT_TEMP_ID.getAndDecrement() );
        data.setParentId  ( parentId );
        // A null archiveNode leaves archiveNodeId null. The class argument is checked first, in
        // the constructor.
        data.setArchiveNodeId( archiveNode == null ? null : archiveNode.id() );
        return data;
    }

    /**
     * Creates a new {@link FileroRecordData} object for the given
     * {@link FileroRecord}. Stream attributes are not included.
     *
     * @param record               Filero record to create a {@link FileroRecordData} object for.
     * @param changedValuesOnly    Only include attributes that have been changed.
     * @return                     A {@link FileroRecordData} object for the given record.
     */
    public static FileroRecordData forRecord(FileroRecord record, boolean changedValuesOnly) throws FileroException
    {
        return new FileroRecordData(record, changedValuesOnly);
    }

    /**
     * Returns the ID of the record (unique within the Filero archive).
     * <p>
     * New records have a temporary ID that is less than or equal to 0.
     *
     * @return the ID.
     */
    public long getId() { return id; }

    /**
     * Indicates, if this is the data object of a record, which is not yet saved.
     *
     * @return   true, if this record is new; false, if it is not new.
     */
    public boolean isNew() { return getId() <= 0; }

    /**
     * Sets the record ID. Needed to set an ID for a new record.
     *
     * @param id    The Filero ID of the new record.
     */
    public void setId (long id) { this.id = id; }

    /**
     * Returns the name of the class of the represented Filero record.
     *
     * @return The name of the class of the represented Filero record.
     */
    public String getFileroClassName() { return fileroClassName; }

    /**
     * Returns the ID of the parent record, or <code>null</code> if this is
     * not a mapped Filero object field.
     *
     * @return   the ID of the parent entity, if this record is part of an
     *           object graph; <code>null</code> otherwise.
     */
    public Long getParentId() { return parentId; }

    /**
     * Set the parent ID of a newly created record.
     *
     * @param parentId  Parent ID to set.
     */
    public void setParentId (Long parentId) { this.parentId = parentId; }

    /**
     * Return the ID of the archive path where this record should be stored at.
     * This field only matters for new records that do not have a parent.
     *
     * @return   The archive path where this record should be stored at.
     */
    public Long getArchiveNodeId() { return archiveNodeId; }

    /**
     * Set the archive path where a newly created root record should be stored at.
     *
     * @param archiveNodeId   The archive path where this record should be stored at.
     */
    public void setArchiveNodeId (Long archiveNodeId) { this.archiveNodeId = archiveNodeId; }

    /**
     * Return the archive path where this record should be stored at.
     * This field only matters for new records that do not have a parent.
     *
     * @return   The archive path where this record should be stored at.
     */
    public String getArchiveNodePath() { return archiveNodePath; }

    /**
     * Set the archive path where a newly created root record should be stored at.
     *
     * @param archivePath  The archive path where this record should be stored at.
     */
    public void setArchiveNodePath (String archivePath) { this.archiveNodePath = archivePath; }

    /**
     * Returns all attribute names of this record data object.
     *
     * @return                      A {@link List} containing the names of all attributes of this object.
     */
    public List<String> getAttributeNames() { return new ArrayList<String>(data.keySet()); }

    /**
     * Indicates whether a value for the given attribute exists in this record
     * data object. Note that, most likely, not all attributes of a Filero class
     * will be included for efficiency reasons. This is true, when the object was
     * created from a Filero record or when a new data object was created but not
     * all of the attribute values have been set yet.
     * <p>
     * Note: Only attributes of the (same) Filero class of this record are
     * accepted by this method.
     *
     * @param attrDef          Attribute definition of an attribute of the Filero class of this record.
     * @return                 <code>true</code> if this record data contains the attribute, <code>false</code> otherwise.
     * @throws FileroException The attribute is not part of the Filero class of this record.
     */
    public boolean containsAttribute(FileroSchema.Attribute<?> attrDef)
    {
        checkAttributeFileroClass(attrDef);
        return containsAttribute(attrDef.name());
    }

    /**
     * Indicates whether a value for the attribute with the given name exists in
     * this record data object.
     *
     * @param attributeName    The name of the attribute.
     * @return                 <code>true</code> if this record data contains the attribute, <code>false</code> otherwise.
     */
    public boolean containsAttribute(String attributeName)
    {
        return data.containsKey(attributeName);
    }

    /**
     * Returns the type of the attribute with the given name.
     *
     * @param attributeName  The name of the attribute.
     * @return               The type of the attribute.
     */
    public FileroDataType<?> getType(String attributeName)
    {
        return types.get(attributeName);
    }

    /**
     * Returns the value for the given single-valued attribute.
     * <p>
     * Note: Only attributes of the (same) Filero class of this record are
     * accepted by this method.
     *
     * @param <T>              Java type of the attribute.
     * @param attrDef          Definition of a single-valued attribute of the Filero class of this record.
     * @return                 The value of the attribute.
     * @throws FileroException The attribute is not part of the Filero class of this record.
     *                         The attribute value is multivalued or has an invalid type.
     */
    public <T> T getValue(FileroSchema.SinglevaluedAttribute<T> attrDef)
    {
        ArgChecks.notNull(attrDef, "attrDef");

        checkAttributeFileroClass(attrDef);
        try
        {
            // Class.cast passes null through, so a stored null comes back as null and not as an
            // error.
            return attrDef.type().javaType().cast(getValue(attrDef.name()));
        }
        catch (ClassCastException ex)
        {
            String msg = "Attribute '%s' doesn't have the expected type.";
            msg = String.format(msg, attrDef.name());
            throw new FileroException(msg, ex);
        }
    }

    /**
     * Returns the values for the given multi-valued attribute.
     * <p>
     * Note: Only attributes of the (same) Filero class of this record are
     * accepted by this method.
     *
     * @param <T>              Java type of the attribute.
     * @param attrDef          Definition of a multi-valued attribute of the Filero class of this record.
     * @return                 The values of the attribute (might be <code>null</code>).
     * @throws FileroException The attribute is not part of the Filero class of this record.
     *                         The attribute value is not multivalued or has an invalid type.
     */
    public <T> List<T> getValues(FileroSchema.MultivaluedAttribute<T> attrDef)
    {
        ArgChecks.notNull(attrDef, "attrDef");

        checkAttributeFileroClass(attrDef);
        try
        {
            // This unchecked cast cannot fail on element types. Only the first element is checked
            // below, so a list with mixed types can still fail later, at the caller.
            List<T> values = (List<T>)getValue(attrDef.name());
            // A null or empty list skips the type check and is returned as is.
            if (values != null && ! values.isEmpty())
            {
                // Triggers ClassCastException in case of errors:
                attrDef.type().javaType().cast(values.get(0));
            }
            return values;
        }
        catch (ClassCastException ex)
        {
            String msg = "Attribute '%s' doesn't have the expected type.";
            msg = String.format(msg, attrDef.name());
            throw new FileroException(msg, ex);
        }
    }

    /**
     * Returns the value for the attribute with the given name.
     * It can be single-valued or multi-valued.
     *
     * @param attributeName    The name of the attribute for which a value should be returned.
     * @return                 The value of the attribute with the given name.
     * @throws FileroException The record data doesn't contain a attribute with the given name.
     */
    public Object getValue(String attributeName)
    {
        ArgChecks.notNull(attributeName, "attributeName");

        // containsKey is checked, not get() != null, because a key mapped to null is a valid
        // stored value.
        if (! data.containsKey(attributeName))
        {
            String msg = "Attribute '%s' not contained in this record data.";
            msg = String.format(msg, attributeName);
            throw new FileroException(msg);
        }
        return data.get(attributeName);
    }

    /**
     * Sets the value for the given single-valued attribute.
     * <p>
     * Note: Only attributes of the (same) Filero class of this record are
     * accepted by this method.
     *
     * @param <T>              Java type of the attribute.
     * @param attrDef          Definition of a single-valued attribute of the Filero class of this record.
     * @param value            New value of the attribute.
     * @throws FileroException The attribute is not part of the Filero class of this record.
     */
    public <T> void setValue(FileroSchema.SinglevaluedAttribute<T> attrDef, T value)
    {
        ArgChecks.notNull(attrDef, "attrDef");
        checkAttributeFileroClass(attrDef);
        setValue(attrDef.name(), value);
    }

    /**
     * Sets the value for the given multi-valued attribute.
     * <p>
     * Note: Only attributes of the (same) Filero class of this record are
     * accepted by this method.
     *
     * @param <T>              Java type of the attribute.
     * @param attrDef          Definition of a multi-valued attribute of the Filero class of this record.
     * @param values           New values of the attribute.
     * @throws FileroException The attribute is not part of the Filero class of this record.
     */
    public <T> void setValues(FileroSchema.MultivaluedAttribute<T> attrDef, List<T> values)
    {
        ArgChecks.notNull(attrDef, "attrDef");
        checkAttributeFileroClass(attrDef);
        setValue(attrDef.name(), values);
    }

    /**
     * Sets the value for the attribute with the given name.
     * The new value can be single-valued or multi-valued.
     *
     * @param attributeName   The name of the attribute.
     * @param value           The new value.
     */
    public void setValue(String attributeName, Object value)
    {
        ArgChecks.notNull(attributeName, "attributeName");
        // No type check is done on this path. Any value is stored, and mismatches only show up
        // later, when read through the typed getters.
        data.put(attributeName, value);
    }

    private void checkAttributeFileroClass(FileroSchema.Attribute<?> attrDef)
    {
        // Classes are matched by name only. A NullPointerException is thrown if attrDef or its
        // class name is null.
        if ( ! attrDef.fileroClass().name().equals(getFileroClassName()) )
        {
            String msg = "The class of attribute %s#%s doesn't match this record's class %s.";
            msg = String.format(msg, attrDef.fileroClass().name(), attrDef.name(), getFileroClassName());
            throw new FileroException(msg);
        }
    }
}
