/*
 * Adapts a web-service record object to the WsFileroRecord model. The id, identifier, parent,
 * archive node, version, deleted flag and audit stamps are read from the wrapped object, and the
 * setters write back to it. Attribute views are built lazily from the class definition's attribute
 * list, each paired by name with the web-service attribute of that name, or with null if the
 * record carries none. updateWith swaps in a fresh web-service record, clears the changed flag and
 * drops the cached attributes and referenced records, so the next getAttributes call rebuilds
 * against the new data.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.AttributeApiType;
import com.torrovex.jaxws.AttributeBinaryStreamApiMetaInfoType;
import com.torrovex.jaxws.AttributeBinaryStreamApiType;
import com.torrovex.jaxws.AttributeCharacterStreamApiMetaInfoType;
import com.torrovex.jaxws.AttributeCharacterStreamApiType;
import com.torrovex.jaxws.RecordApiMetaInfoType;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.util.ArgChecks;
import de.bellero.filero.datasource.ws.WsFileroRecord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JaxWsFileroRecord extends WsFileroRecord
{

    private RecordApiMetaInfoType wsRecord;

    private List<FileroRecord.Attribute> attributes;

    JaxWsFileroRecord(final RecordApiMetaInfoType wsRecord, final FileroClass fileroClass)
    {
        // The superclass call must come first, so fileroClass is checked there and wsRecord only
        // afterwards.
        super(ArgChecks.notNull(fileroClass, "fileroClass"));
        ArgChecks.notNull(wsRecord, "wsRecord");
        this.wsRecord = wsRecord;
    }

    RecordApiMetaInfoType getWsRecord()
    {
        return this.wsRecord;
    }

    @Override
    public long getId()
    {
        return this.wsRecord.getId();
    }

    protected void setId(final long id)
    {
        this.wsRecord.setId(id);
    }

    @Override
    protected void setChanged(final boolean changed)
    {
        super.setChanged(changed);
    }

    protected void setIdentifier(final String identifier)
    {
        this.wsRecord.setIdentifier(identifier);
    }

    @Override
    public String getFileroClassName()
    {
        return this.wsRecord.getClassname();
    }

    @Override
    public Long getParentId()
    {
        // The web service uses 0 for "no parent"; here that becomes null, so a stored parentId of
        // 0 reads as null.
        Long parentId = this.wsRecord.getParentId();
        if (parentId != null && parentId.longValue() == 0)
            parentId = null;
        return parentId;
    }

    public void setParentId(final Long parentId)
    {
        Long theParentId = parentId;
        // Inverse of getParentId: null is stored as 0, so setParentId(null) followed by
        // getParentId() returns null again.
        if (theParentId == null)
            theParentId = 0L;
        this.wsRecord.setParentId(theParentId);
    }

    public long getArchiveNodeId()
    {
        return this.wsRecord.getArchiveNodeId();
    }

    protected void setArchiveNodeId(final long archiveNodeId)
    {
        this.wsRecord.setArchiveNodeId(archiveNodeId);
    }

    @Override
    public String getArchiveNodePath()
    {
        return this.wsRecord.getArchiveNodePath();
    }

    public String getIdentifier()
    {
        return this.wsRecord.getIdentifier();
    }

    public long getVersion()
    {
        return this.wsRecord.getVersion();
    }

    public boolean isDeleted()
    {
        return this.wsRecord.isDeleted();
    }

    public Instant getCreatedOn()
    {
        // A missing timestamp reads as null; otherwise it is converted through a GregorianCalendar
        // to an Instant. getLastModifiedOn below works the same way.
        if (this.wsRecord.getCreationTimeStamp() == null)
            return null;
        return this.wsRecord.getCreationTimeStamp().toGregorianCalendar().toInstant();
    }

    public String getCreatedBy()
    {
        return this.wsRecord.getCreationUser();
    }

    public Instant getLastModifiedOn()
    {
        if (this.wsRecord.getChangeTimeStamp() == null)
            return null;
        return this.wsRecord.getChangeTimeStamp().toGregorianCalendar().toInstant();
    }

    public String getLastModifiedBy()
    {
        return this.wsRecord.getChangeUser();
    }

    void updateWith(final RecordApiMetaInfoType wsRecord)
    {
        this.wsRecord = wsRecord;
        // The new web-service record is taken as the current state, so nothing counts as changed.
        setChanged(false);

        // reset attributes
        clearReferencedRecords();
        // Cached attribute views still point at the old record's attribute objects; nulling the
        // cache forces getAttributes to pair them with the new ones.
        this.attributes = null;
    }

    @Override
    public List<FileroRecord.Attribute> getAttributes()
    {
        if (this.attributes == null)
        {
            // Index of the web-service attributes by name; if two share a name, the later one
            // wins.
            final Map<String, AttributeApiType> attributesByName = new HashMap<String, AttributeApiType>();
            for (final AttributeApiType wsAttribute : this.wsRecord.getAttributes().getAttributeApi())
                attributesByName.put(wsAttribute.getName(), wsAttribute);
            final List<FileroRecord.Attribute> attributesTemp = new ArrayList<FileroRecord.Attribute>(getFileroClass().getAttributes().size());
            // The result follows the class definition's attribute order. Class attributes missing
            // from the record get a null backing, and record attributes the class doesn't define
            // are left out.
            for (final FileroClass.Attribute<?> attribute : getFileroClass().getAttributes())
                attributesTemp.add(new JaxWsAttribute(attribute.getName(), attributesByName.get(attribute.getName())));
            // Unmodifiable and cached until updateWith clears it, so repeated calls return the
            // same list.
            this.attributes = Collections.unmodifiableList(attributesTemp);
        }
        return this.attributes;
    }

    /**
     * View of one named attribute over a backing web-service attribute that may be null. Type,
     * multivalued and required are looked up from the class definition by name on each call, not
     * stored.
     */
    class JaxWsAttribute extends AbstractWsAttribute
    {

        private String name;

        private AttributeApiType wsAttribute;

        public JaxWsAttribute(final String name, final AttributeApiType wsAttribute)
        {
            super();
            this.name = name;
            this.wsAttribute = wsAttribute;
        }

        AttributeApiType getWsAttribute()
        {
            return this.wsAttribute;
        }

        public String getName()
        {
            return this.name;
        }

        public FileroDataType<?> getType()
        {
            return JaxWsFileroRecord.this.getFileroClass().getAttribute(getName()).getType();
        }

        public boolean isMultivalued()
        {
            return JaxWsFileroRecord.this.getFileroClass().getAttribute(getName()).isMultivalued();
        }

        public boolean isRequired()
        {
            return JaxWsFileroRecord.this.getFileroClass().getAttribute(getName()).isRequired();
        }

        /**
         * A missing backing attribute reads as a null value.
         */
        protected String doGetValue()
        {
            return this.wsAttribute != null ? this.wsAttribute.getValue() : null;
        }

        protected void doSetValue(final String value)
        {
            if (this.wsAttribute == null && getType().equals(FileroDataType.STREAM))
            {
                // The class definition's stream attribute decides between a binary and a character
                // stream backing.
                if (((FileroClass.StreamAttribute) JaxWsFileroRecord.this.getFileroClass().getAttribute(getName())).isBinaryStream())
                    this.wsAttribute = new AttributeBinaryStreamApiType();
                else
                    this.wsAttribute = new AttributeCharacterStreamApiType();
                this.wsAttribute.setName(getName());
                // Appending to the record's own attribute list makes the new value part of
                // wsRecord, not only of this view.
                JaxWsFileroRecord.this.wsRecord.getAttributes().getAttributeApi().add(this.wsAttribute);
            }
            this.wsAttribute.setValue(value);
            setChanged(true);
        }

        protected byte[] doGetBinaryStreamValue()
        {
            // The backing may be either the plain binary type or its meta-info variant; any other
            // kind of backing throws IllegalStateException.
            if (this.wsAttribute == null)
                return null;
            else if (this.wsAttribute instanceof AttributeBinaryStreamApiType)
                return ((AttributeBinaryStreamApiType) this.wsAttribute).getStreamValue();
            else if (this.wsAttribute instanceof AttributeBinaryStreamApiMetaInfoType)
                return ((AttributeBinaryStreamApiMetaInfoType) this.wsAttribute).getStreamValue();
            else
                throw new IllegalStateException("not a binary stream type");
        }

        protected String doGetTextStreamValue()
        {
            // Same as the binary getter, but for the character stream type and its meta-info
            // variant.
            if (this.wsAttribute == null)
                return null;
            else if (this.wsAttribute instanceof AttributeCharacterStreamApiType)
                return ((AttributeCharacterStreamApiType) this.wsAttribute).getStreamValue();
            else if (this.wsAttribute instanceof AttributeCharacterStreamApiMetaInfoType)
                return ((AttributeCharacterStreamApiMetaInfoType) this.wsAttribute).getStreamValue();
            else
                throw new IllegalStateException("not a text stream type");
        }

        protected void doSetBinaryStreamValue(final byte[] value)
        {
            // A backing attribute created here is named and added to the record's attribute list, as
            // in doSetValue.
            if (this.wsAttribute == null)
            {
                this.wsAttribute = new AttributeBinaryStreamApiType();
                this.wsAttribute.setName(getName());
                JaxWsFileroRecord.this.wsRecord.getAttributes().getAttributeApi().add(this.wsAttribute);
            }
            // A backing that already exists as a character stream is not replaced, so it throws
            // here.
            if (this.wsAttribute instanceof AttributeBinaryStreamApiType)
                ((AttributeBinaryStreamApiType) this.wsAttribute).setStreamValue(value);
            else if (this.wsAttribute instanceof AttributeBinaryStreamApiMetaInfoType)
                ((AttributeBinaryStreamApiMetaInfoType) this.wsAttribute).setStreamValue(value);
            else
                throw new IllegalStateException("not a binary stream type");
        }

        protected void doSetTextStreamValue(final String value)
        {
            // Missing backing: a named character stream attribute is created and appended to the
            // record, as in the binary setter.
            if (this.wsAttribute == null)
            {
                this.wsAttribute = new AttributeCharacterStreamApiType();
                this.wsAttribute.setName(getName());
                JaxWsFileroRecord.this.wsRecord.getAttributes().getAttributeApi().add(this.wsAttribute);
            }
            if (this.wsAttribute instanceof AttributeCharacterStreamApiType)
                ((AttributeCharacterStreamApiType) this.wsAttribute).setStreamValue(value);
            else if (this.wsAttribute instanceof AttributeCharacterStreamApiMetaInfoType)
                ((AttributeCharacterStreamApiMetaInfoType) this.wsAttribute).setStreamValue(value);
            else
                throw new IllegalStateException("not a text stream type");
        }

    }

}
