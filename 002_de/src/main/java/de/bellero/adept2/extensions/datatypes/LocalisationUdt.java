package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps Locales to localised values of one inner type. It is stored as XML with a "type" attribute
 * and one "entry" element per map entry.
 */
public class LocalisationUdt extends AbstractXmlBasedUdt {

    /** User-defined data type name of a Localisation. */
    public static final String UDT_NAME = "LocalisationData";

    /**
     * XML namespace used for the serialization.
     */
    protected static final String XML_NAMESPACE = "http://bellero.de/adept2/extensions/datatype";

    /**
     * Name of the XSD file.
     */
    protected static final String XSD_FILE_NAME = "localisationData.xsd";

    // ------- attribute names -------
    /**
     * Name of the attribute of the root element which identifies the data type of the entries.
     */
    protected static final String TYPE  = "type";

    // ---------- element names ----------
    /**
     * Name of the elements containing a localisation entry.
     */
    protected static final String ENTRY = "entry";

    // ---------- locale element names ----------

    /**
     * Name of the element for an ISO 639 language code in the elements containing a localisation entry.
     */
    protected static final String LOCALE_ELEMENT_LANGUAGE = "lang";

    /**
     * Name of the element for an ISO 3166 country code in the elements containing a localisation entry.
     */
    protected static final String LOCALE_ELEMENT_COUNTRY = "cntry";

    /**
     * Name of the element for a locale-specific variant in the elements containing a localisation entry.
     */
    protected static final String LOCALE_ELEMENT_VARIANT = "var";

    /**
     * Name of the element containing the localisation in the elements containing a localisation entry.
     */
    protected static final String LOCALE_ELEMENT_LOCALISATION = "l10n";

    /**
     * The schema is shared by all instances and loaded lazily under the class lock by the first
     * constructor that finds it null.
     */
    private static Schema schema;

    /** Localised values with Locale information. */
    protected final Map<Locale, Serializable> localisationMap;

    /** Type of localised values. */
    protected ProcessConstants.AdeptDataType innerType;

    /**
     * Constructs a new, empty LocalisationUdt which is intended to contain items of the given type.
     *
     * @param innerType type of the localised values
     */
    public LocalisationUdt(final ProcessConstants.AdeptDataType innerType) {
        this(null, innerType);
    }

    /**
     * Constructs a LocalisationUdt with the given content which is intended to contain items of the
     * given type.
     *
     * @param localisationMap
     *            the mapping of {@link Locale}s to localisations
     * @param innerType
     *            type of the localisations
     */
    public LocalisationUdt(final Map<Locale, Serializable> localisationMap,
                           final ProcessConstants.AdeptDataType innerType) {
        super(UDT_NAME, XML_NAMESPACE);
        // The map is copied, so later changes to the caller's map do not reach this object. A null
        // map gives an empty one.
        if(localisationMap != null)
            this.localisationMap = new HashMap<>(localisationMap);
        else
            this.localisationMap = new HashMap<>();
        this.innerType = innerType;
        synchronized(LocalisationUdt.class) {
            if(schema == null) {
                schema = loadXmlSchema();
            }
        }
    }

    /**
     * Constructs a LocalisationUdt from an UDTValue.
     *
     * @param value
     *        UDT as UDTValue to parse
     *
     * @throws IOException
     *         if an error occurred while reading from the stream
     * @throws XMLFormatException
     *         if the content of the stream is not well-formed or valid wrt. the E-LocalisationData schema
     */
    public LocalisationUdt(final UDTValue value) throws IOException, XMLFormatException {
        super(UDT_NAME, XML_NAMESPACE);
        ArgChecks.notNull(value, "value");
        this.localisationMap = new HashMap<>();
        synchronized(LocalisationUdt.class) {
            if(null == schema)
                schema = loadXmlSchema();
        }

        loadFromUdtValue(value);
    }

    /**
     * Constructs a LocalisationUdt from an InputStream.
     *
     * @param stream
     *        UDT as input stream to parse
     *
     * @throws IOException
     *         if an error occurred while reading from the stream
     * @throws XMLFormatException
     *         if the content of the stream is not well-formed or valid wrt. the E-LocalisationData schema
     */
    public LocalisationUdt(final InputStream stream) throws IOException, XMLFormatException {
        super(UDT_NAME, XML_NAMESPACE);
        ArgChecks.notNull(stream, "stream");
        this.localisationMap = new HashMap<>();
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

    @Override
    public String loadFromStream(InputStream in) throws IOException, XMLFormatException {
        ArgChecks.notNull(in, "in");

        // The map is cleared before parsing, so a failed parse leaves it empty.
        localisationMap.clear();

        // throws XMLFormatException if not valid wrt given XSD
        Document doc = XMLHelperTools.getDocumentFromStream(in, schema, null, true);

        // get root element
        Element elem = XMLHelperTools.getElement(doc.getDocumentElement());

        // unmarshal type and type of entries
        innerType = ProcessConstants.AdeptDataType.valueOf(elem.getAttribute(TYPE));

        // unmarshal entries
        elem = XMLHelperTools.getElement(elem.getFirstChild());
        while(elem != null) {
            unmarshalLocalisation(elem);
            elem = XMLHelperTools.nextElement(elem);
        }

        // Always null. The UDT name is fixed to UDT_NAME, so no specific name is derived.
        return null;
    }

    /**
     * Retrieves the localisation for a particular locale only. (No closest localisation!)
     *
     * @param locale
     *        the locale the user wants the localisation for
     * @return the corresponding localisation if it was available, otherwise null
     */
    public Serializable getLocalisationDirect(final Locale locale) {
        // Exact Locale equality: "de_DE" does not match a stored "de".
        return localisationMap.get(locale);
    }

    /**
     * Retrieves and returns the closest match of localisation for the given locale.
     *
     * @param locale
     *        the {@link Locale} the user wants the localisation for
     * @return the corresponding localisation if it was available, otherwise the next closest one
     */
    public Serializable getClosestLocalisation(final Locale locale) {
        // This is the fallback chain, for example de_DE_x, then de_DE, then de, then the root
        // locale. Each step runs only if nothing was found yet and the part being dropped is
        // non-empty. A key stored with a null value counts as not found.
        Serializable ret = getLocalisationDirect(locale);
        String currPart = locale.getVariant();
        if(ret == null && currPart != null && currPart.length() > 0) {
            Locale replace = new Locale(locale.getLanguage(), locale.getCountry());
            ret = getLocalisationDirect(replace);
        }

        currPart = locale.getCountry();
        if(ret == null && currPart != null && currPart.length() > 0) {
            Locale replace = new Locale(locale.getLanguage());
            ret = getLocalisationDirect(replace);
        }

        currPart = locale.getLanguage();
        if(ret == null && currPart != null && currPart.length() > 0) {
            // The language-only locale is followed by the root locale, language "".
            Locale replace = new Locale("");
            ret = getLocalisationDirect(replace);
        }

        return ret;
    }

    /**
     * Sets the given object as localised value for this localisation.
     *
     * @param locale
     *        the {@link Locale} to set the localisation for
     * @param localisation
     *        value
     */
    public void setLocalisation(final Locale locale, final Serializable localisation) {
        // An existing value for the same Locale is replaced.
        localisationMap.put(locale, localisation);
    }

    @Override
    protected void marshal(Element parent) {
        Element child;
        Document doc = parent.getOwnerDocument();

        // create type attribute
        parent.setAttributeNS(null, TYPE, innerType.name());

        // create elements for entries
        for(Map.Entry<Locale, Serializable> entry : localisationMap.entrySet()) {
            child = doc.createElementNS(getNamespace(), ENTRY);
            parent.appendChild(child);
            marshalLocalisation(entry.getKey(), entry.getValue(), child);
        }
    }

    /**
     * Marshals the locale specific information
     *
     * @param locale
     *        information to marshal
     * @param localised
     *        entry value
     * @param parent
     *        parent element
     */
    protected void marshalLocalisation(Locale locale, Serializable localised, Element parent) {
        Element child;
        Document doc = parent.getOwnerDocument();

        // create child for the language code
        child = doc.createElementNS(getNamespace(), LOCALE_ELEMENT_LANGUAGE);
        // The language element is always written, even when empty, because unmarshalLocalisation
        // reads the first child as the language without checking its tag.
        child.setTextContent(locale.getLanguage());
        parent.appendChild(child);

        // create child for the country code, if present
        String value = locale.getCountry();
        // Country and variant are optional. Their order (lang, cntry, var, l10n) must match the
        // order unmarshalLocalisation checks.
        if(value != null && value.length() > 0) {
            child = doc.createElementNS(getNamespace(), LOCALE_ELEMENT_COUNTRY);
            child.setTextContent(value);
            parent.appendChild(child);
        }

        // create child for the variant, if present
        value = locale.getVariant();
        if(value != null && value.length() > 0) {
            child = doc.createElementNS(getNamespace(), LOCALE_ELEMENT_VARIANT);
            child.setTextContent(value);
            parent.appendChild(child);
        }

        // create child for the localisation
        child = doc.createElementNS(getNamespace(), LOCALE_ELEMENT_LOCALISATION);
        parent.appendChild(child);
        switch(innerType) {
            case BOOLEAN:
                marshalBoolean((Boolean) localised, child);
                break;
            case DATE:
                marshalDate((Date) localised, child);
                break;
            case FLOAT:
                marshalDouble((Double) localised, child);
                break;
            case INTEGER:
                marshalLong((Long) localised, child);
                break;
            case STRING:
                child.setTextContent((String) localised);
                break;
            case URI:
                marshalURI((URI) localised, child);
                break;
            case USERDEFINED:
                // For USERDEFINED the value must be a byte[], otherwise a ClassCastException is
                // thrown.
                marshalByteArray((byte[]) localised, child);
                break;
            default:
                throw new AssertionError("unhandled data type: " + innerType);
        }
    }

    /**
     * Unmarshals the locale specific information
     *
     * @param locElem
     *        node to parse
     */
    protected void unmarshalLocalisation(Node locElem) throws IOException {
        String country = "";
        String variant = "";

        // get the language code
        Element child = XMLHelperTools.getElement(locElem.getFirstChild());
        String locale = child.getTextContent();

        // get the country code, if present
        child = XMLHelperTools.nextElement(child);
        // Tag names are checked, so a missing country or variant leaves that part "" and moves on
        // to the next element.
        if(XMLHelperTools.hasTagName(child, LOCALE_ELEMENT_COUNTRY)) {
            country = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // get variant, if present
        if(XMLHelperTools.hasTagName(child, LOCALE_ELEMENT_VARIANT)) {
            variant = child.getTextContent();
            child = XMLHelperTools.nextElement(child);
        }

        // parse localisation entry
        Serializable value;
        switch(innerType) {
        case BOOLEAN:
            value = unmarshalBoolean(child);
            break;
        case DATE:
            value = unmarshalDate(child);
            break;
        case FLOAT:
            value = unmarshalDouble(child);
            break;
        case INTEGER:
            value = unmarshalLong(child);
            break;
        case STRING:
            value = child.getTextContent();
            break;
        case URI:
            value = unmarshalURI(child);
            break;
        case USERDEFINED:
            value = unmarshalByteArray(child);
            break;
        default:
            // Types not listed here store null for the locale, while marshal throws for them.
            value = null;
            break;
        }

        // When two entries give the same locale, the later one overwrites the earlier one.
        localisationMap.put(new Locale(locale, country, variant), value);
    }

    /**
     * Utility method meant to retrieve the text behind an UDTValue containing this UDT type, or <code>null</code> if
     * the given udtValue is <code>null</code>.
     *
     * @param udtValue
     *        the value to read from
     * @return the stored String
     * @throws IllegalArgumentException
     *         if the given udtValue does not contain a LocalisationUdt
     */
    public static String rawTextFromUDTValue(final UDTValue udtValue) {
        // A null value gives null instead of an exception.
        if(null == udtValue)
            return null;

        // Only values of this UDT are accepted; any other type name throws
        // IllegalArgumentException.
        if(!UDT_NAME.equals(udtValue.getUserDefinedType()))
            throw new IllegalArgumentException("User defined type doesn't match: " + udtValue.getUserDefinedType());

        final String text;
        try {
            // Returns the stored XML as text without parsing it into a LocalisationUdt.
            text = XMLHelperTools.getXMLStringForInputStream(udtValue.getValueAsStream());
        } catch(IOException ioe) {
            // The IOException is wrapped in an unchecked exception so the method can keep a
            // signature without checked exceptions.
            throw new RuntimeException("Exception while trying to read the raw LocalisationUdt value.", ioe);
        }

        return text;
    }

    /**
     * Utility method to wrap raw localisation text into an appropriate {@link UDTValue} object.
     *
     * @param localisationText
     *        the text to wrap
     * @return a newly created {@link UDTValue} instance containing the provided <code>localisationText</code>
     */
    public static UDTValue udtValueFromRawText(final String localisationText) {
        // The text is stored as UTF-8 bytes under UDT_NAME. rawTextFromUDTValue reads the same
        // kind of value back.
        return new ADEPT2UDTValue(UDT_NAME, localisationText.getBytes(StandardCharsets.UTF_8));
    }

}
