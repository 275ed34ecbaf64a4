package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A list of Serializable entries that all share one inner type. It is stored as XML: a root
 * element with the type attributes and one "entry" element per list element, in list order.
 */
public class ListUdt extends AbstractXmlBasedUdt {

    /**
     * XML namespace used for the serialization.
     */
    protected static final String  XML_NAMESPACE          = "http://bellero.de/adept2/extensions/datatype";

    /**
     * Name of the XSD file.
     */
    protected static final String  XSD_FILE_NAME          = "list.xsd";

    /**
     * In case of a generic user-defined data type.
     */
    protected static final String  GENERIC_INNER_UDT_NAME = "java.io.Serializable";

    /**
     * In case of a byte array user-defined data type.
     */
    protected static final String  BYTE_ARRAY_INNER_UDT_NAME = "byte[]";

    /**
     * Name of the attribute of the root element which identifies the data type of the entries.
     */
    protected static final String  TYPE                   = "innerType";

    /**
     * Name of the attribute of the root element which identifies the user-defined data type name
     * of the entries.
     */
    protected static final String  UDT_TYPE               = "innerTypeUdtName";

    /**
     * Name of the elements containing the serialized values.
     */
    protected static final String  ENTRY                  = "entry";

    /**
     * Name of the attribute of entry elements which identifies the serialisation mode (for the case
     * of a user-defined data type).
     */
    protected static final String  SER_MODE               = "serMode";

    /**
     * Controls how a USERDEFINED entry is turned into bytes. marshal writes it into the serMode
     * attribute of each entry, and loadFromStream reads it back to rebuild the same kind of
     * object.
     */
    protected enum SerialisationMode {
        /** for a custom byte array user-defined data type. */
        PLAIN,
        /** for UDT which match the {@link #innerUdtType}. */
        UNWRAPPED,
        /** for a generic user-defined data type. */
        SERIALISED;
    }

    /**
     * The schema is shared by all instances. It is loaded lazily by the first constructor that
     * finds it still null.
     */
    private static Schema          schema;

    /** Entries of the list. */
    protected final ArrayList<Serializable> list;

    /** Inner type of the list. */
    protected ProcessConstants.AdeptDataType innerType;

    /** Inner type user-defined type name (only relevant if the innerType is USERDEFINED). */
    protected String               innerUdtType;


    /**
     * Constructs a new, empty ListUdt which is intended to contain items of the given simple type.
     *
     * @param innerType
     *        type of the entries
     */
    public ListUdt(final ProcessConstants.AdeptDataType innerType) {
        this(null, innerType, null);
    }

    /**
     * Constructs a new, empty ListUdt which is intended to contain items of the given user-defined
     * type.
     *
     * @param innerUdtType
     *        the type name of a UDT of the entries
     */
    public ListUdt(final String innerUdtType) {
        this(null, ProcessConstants.AdeptDataType.USERDEFINED, ArgChecks.notBlank(innerUdtType, "innerUdtType"));
    }

    /**
     * Constructs a ListUdt with the given content which is intended to contain items of the given
     * simple type.
     *
     * @param list
     *        the list of entries
     * @param innerType
     *        type of the entries
     */
    public ListUdt(final Collection<? extends Serializable> list, final ProcessConstants.AdeptDataType innerType) {
        this(list, innerType, null);
    }

    /**
     * Constructs a ListUdt with the given content which is intended to contain items of the given
     * user-defined type.
     *
     * @param list
     *        the list of entries
     * @param innerUdtType
     *        the type name of a UDT of the entries
     */
    public ListUdt(final Collection<? extends Serializable> list, final String innerUdtType) {
        this(list, ProcessConstants.AdeptDataType.USERDEFINED, ArgChecks.notBlank(innerUdtType, "innerUdtType"));
    }

    /**
     * Constructor used by the public constructors.
     *
     * @param list
     *        the list of entries (maybe <code>null</code>)
     * @param innerType
     *        data type of the entries
     * @param innerUdtType
     *        the type name of a UDT of the entries (maybe <code>null</code> if the
     *        innerType is not <code>USERDEFINED</code>)
     */
    protected ListUdt(final Collection<? extends Serializable> list, final ProcessConstants.AdeptDataType innerType,
                      final String innerUdtType) {
        // The UDT name comes from innerUdtType when one is given, otherwise from the simple inner
        // type. This is why USERDEFINED lists get a name per UDT type.
        super(null == innerUdtType ? SystemDataConstants.getUdtNameListUdtOfSimpleType(innerType)
                                   : SystemDataConstants.getUdtNameListUdtOfUdt(innerUdtType),
                XML_NAMESPACE, "List");

        ArgChecks.notNull(innerType, "innerType");
        // The entries are copied, so later changes to the caller's collection do not reach this
        // object. A null collection gives an empty list.
        if(null != list)
            this.list = new ArrayList<>(list);
        else
            this.list = new ArrayList<>();
        this.innerType = innerType;
        this.innerUdtType = innerUdtType;
        // The null check and the load happen under one class lock, so concurrent constructors load
        // the schema only once.
        synchronized(ListUdt.class) {
            if(schema == null) {
                schema = loadXmlSchema();
            }
        }
    }

    /**
     * Constructs a ListUdt from an UDTValue.
     *
     * @param value
     *        UDT as UDTValue to parse
     *
     * @throws IOException
     *         if an error occurred while reading from the stream
     * @throws XMLFormatException
     *         if the content of the stream is not well-formed or valid wrt. the list schema
     */
    public ListUdt(final UDTValue value) throws IOException, XMLFormatException {
        // The UDT name is taken from the value as is; loadFromUdtValue then replaces the entries
        // and inner types.
        super(value.getUserDefinedType(), XML_NAMESPACE, "List");
        ArgChecks.notNull(value, "value");
        this.list = new ArrayList<>();
        synchronized(ListUdt.class) {
            if(null == schema)
                schema = loadXmlSchema();
        }

        loadFromUdtValue(value);
    }

    /**
     * Constructs a ListUdt from an InputStream.
     *
     * @param stream
     *        UDT as input stream to parse
     *
     * @throws IOException
     *         if an error occurred while reading from the stream
     * @throws XMLFormatException
     *         if the content of the stream is not well-formed or valid wrt. the list schema
     */
    public ListUdt(final InputStream stream) throws IOException, XMLFormatException {
        // The stream constructor starts with the generic name "List". loadFromStream returns the
        // specific name only in that case.
        super("List", XML_NAMESPACE);
        ArgChecks.notNull(stream, "stream");
        this.list = new ArrayList<>();
        synchronized(LocalisationUdt.class) {
            if(null == schema)
                schema = loadXmlSchema();
        }

        loadFromStream(stream);
    }

    @Override
    protected String getXsdFileName() {
        return XSD_FILE_NAME;
    }

    /**
     * @return the type for the entries of the list (and if a user-defined type name is applicable, the
     *         name as well) as Pair
     */
    public Pair<ProcessConstants.AdeptDataType, String> getInnerType() {
        // The second element is null whenever no innerUdtType attribute or constructor argument
        // was given.
        return new Pair<>(innerType, innerUdtType);
    }

    @Override
    public String loadFromStream(final InputStream in) throws IOException, XMLFormatException {
        ArgChecks.notNull(in, "in");
        // The list is cleared before parsing, so a parse or validation failure leaves it empty,
        // not holding the old entries.
        list.clear();

        // throws XMLFormatException if not valid wrt given XSD
        Document doc = XMLHelperTools.getDocumentFromStream(in, schema, null, true);

        // get root element
        Element elem = XMLHelperTools.getElement(doc.getDocumentElement());

        // unmarshal type and type of entries
        innerType = ProcessConstants.AdeptDataType.valueOf(elem.getAttribute(TYPE));
        // Without the attribute, innerUdtType becomes null even for USERDEFINED. getListWrapped
        // then falls back to its generic type names.
        if(elem.hasAttribute(UDT_TYPE))
            innerUdtType = elem.getAttribute(UDT_TYPE);
        else
            innerUdtType = null;

        // unmarshal entries
        elem = XMLHelperTools.getElement(elem.getFirstChild());
        while(null != elem) {
            Serializable value;
            // An entry without text content is read as a null element, not skipped, so positions
            // survive a round trip. marshal writes null entries as empty "entry" elements.
            if(StringTools.hasValue(elem.getTextContent())) {
                switch(innerType) {
                    case BOOLEAN:
                        value = unmarshalBoolean(elem);
                        break;
                    case DATE:
                        value = unmarshalDate(elem);
                        break;
                    case FLOAT:
                        value = unmarshalDouble(elem);
                        break;
                    case INTEGER:
                        value = unmarshalLong(elem);
                        break;
                    case STRING:
                        value = elem.getTextContent();
                        break;
                    case URI:
                        value = unmarshalURI(elem);
                        break;
                    case USERDEFINED:
                        final String serModeString = elem.getAttribute(SER_MODE);
                        SerialisationMode serMode = null;
                        // A missing serMode attribute is treated like SERIALISED. An unknown name
                        // makes valueOf throw IllegalArgumentException.
                        if(StringTools.hasValue(serModeString))
                            serMode = SerialisationMode.valueOf(serModeString);
                        final byte[] byteArray = unmarshalByteArray(elem);
                        if(null == serMode || SerialisationMode.SERIALISED == serMode) {
                            try {
                                // The bytes are passed to StreamTools.fromByteArray for SERIALISED
                                // entries. A ClassNotFoundException is rethrown as IOException to
                                // fit the method's declared exceptions.
                                value = StreamTools.fromByteArray(byteArray);
                            } catch(ClassNotFoundException cnfe) {
                                throw new IOException(cnfe);
                            }
                        } else if(SerialisationMode.UNWRAPPED == serMode) {
                            // UNWRAPPED bytes are wrapped again under the list's own innerUdtType,
                            // the same name marshal checked before unwrapping.
                            value = new ADEPT2UDTValue(innerUdtType, byteArray);
                        } else {
                            // PLAIN entries come back as the raw byte[] they were written from.
                            value = byteArray;
                        }
                        break;
                    default:
                        // Types not listed here yield null entries instead of failing. marshal
                        // throws for the same case.
                        value = null;
                        break;
                }
            } else {
                value = null;
            }
            list.add(value);

            elem = XMLHelperTools.nextElement(elem);
        }

        String ret = null;

        // A specific name is derived only while the UDT name is still the generic "List".
        // Otherwise null is returned.
        if("List".equals(this.getUdtName())) {
            ret = null != innerUdtType ? SystemDataConstants.getUdtNameListUdtOfUdt(innerUdtType)
                                       : SystemDataConstants.getUdtNameListUdtOfSimpleType(innerType);
        }

        return ret;
    }

    /**
     * If the innerType is {@link ProcessConstants.AdeptDataType#USERDEFINED}, this method
     * ensures that all entries of the list are encapsulated as UDTValue(s), elsewise this method
     * is equivalent to {@link #getList()}.
     *
     * @return a clone of the list managed by this object, with all entries wrapped in UDTValue
     *         objects (if the innerType is
     *         {@link ProcessConstants.AdeptDataType#USERDEFINED})
     * @throws IOException
     *         In case a UDTValue serialisation goes wrong
     */
    @SuppressWarnings("unchecked")
    public List<Serializable> getListWrapped() throws IOException {
        // This is a shallow copy: the original entries are shared, and only the copy's slots are
        // replaced below, so the managed list is unchanged.
        final List<Serializable> ret = (List<Serializable>) list.clone();

        if(ProcessConstants.AdeptDataType.USERDEFINED == innerType) {
            final ListIterator<Serializable> it = ret.listIterator();
            while(it.hasNext()) {
                final Serializable curr = it.next();
                // Entries that already are UDTValues are kept as they are, whatever their type
                // name.
                if(!(curr instanceof UDTValue)) {
                    final String replInnerType;
                    final byte[] byteArray;
                    if(curr instanceof byte[]) {
                        // if we have a byte[], use this type name explicitly
                        byteArray = (byte[]) curr;
                        replInnerType = BYTE_ARRAY_INNER_UDT_NAME;
                    } else {
                        // if the list is of a generic UDT, handle it as java.io.Serializable
                        byteArray = StreamTools.toByteArray(curr);
                        replInnerType = GENERIC_INNER_UDT_NAME;
                    }
                    final ADEPT2UDTValue udtValue = new ADEPT2UDTValue(
                            null != innerUdtType ? innerUdtType : replInnerType, byteArray);
                    it.set(udtValue);
                }
            }
        }

        return ret;
    }

    /**
     * @return the local list managed by this object
     */
    public List<Serializable> getList() {
        // This returns the live list, not a copy. Changes to it are what marshal writes.
        return list;
    }

    @Override
    protected void marshal(Element parent) throws IOException {
        Element child;
        Document doc = parent.getOwnerDocument();

        // create type attribute
        parent.setAttributeNS(null, TYPE, innerType.name());
        if(null != innerUdtType)
            parent.setAttributeNS(null, UDT_TYPE, innerUdtType);

        // create elements for entries
        for(Serializable value : list) {
            child = doc.createElementNS(getNamespace(), ENTRY);
            parent.appendChild(child);
            // A null entry still gets an empty element, so the entry count and order match the
            // list.
            if(null == value)
                continue;
            switch(innerType) {
                case BOOLEAN:
                    // Each cast throws ClassCastException if an entry's class does not match
                    // innerType.
                    marshalBoolean((Boolean) value, child);
                    break;
                case DATE:
                    marshalDate((Date) value, child);
                    break;
                case FLOAT:
                    marshalDouble((Double) value, child);
                    break;
                case INTEGER:
                    marshalLong((Long) value, child);
                    break;
                case STRING:
                    child.setTextContent((String) value);
                    break;
                case URI:
                    marshalURI((URI) value, child);
                    break;
                case USERDEFINED:
                    final SerialisationMode serMode;
                    final byte[] byteArray;
                    // The byte[] check comes first, so a byte[] is always written PLAIN, even in a
                    // list of a named UDT type.
                    if(value instanceof byte[]) {
                        serMode = SerialisationMode.PLAIN;
                        byteArray = (byte[]) value;
                    } else if(value instanceof UDTValue && null != innerUdtType
                            && innerUdtType.equals(((UDTValue) value).getUserDefinedType())) {
                        serMode = SerialisationMode.UNWRAPPED;
                        byteArray = ((UDTValue) value).getValueAsArray();
                    } else {
                        serMode = SerialisationMode.SERIALISED;
                        byteArray = StreamTools.toByteArray(value);
                    }
                    child.setAttributeNS(null, SER_MODE, serMode.name());
                    marshalByteArray(byteArray, true, child);
                    break;
                default:
                    // Reached only for inner types not handled above. The list is written into the
                    // parent in place, so elements already added stay.
                    throw new AssertionError("unhandled data type: " + innerType);
            }
        }
    }

}
