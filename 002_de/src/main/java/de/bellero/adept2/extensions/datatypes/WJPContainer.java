package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A WJPContainer contains a list of fields. Each field specifies its name and
 * data type. A value can be set for a field depending on its data type.
 */
@Deprecated
public class WJPContainer {

    // -------------------------
    // Schema-Handling
    // -------------------------

    private static boolean schemaInitialised = false;
    /**
     * Loaded lazily by getXMLSchema() and stays null if loading failed; schemaInitialised keeps a
     * failed load from being retried on every call.
     */
    private static Schema schema;

    // -------------------------
    // XML-Handling
    // -------------------------

    /**
     * Loads this WJPContainer with the contents of the given UDTValue.
     * <p>
     * All previous contents are lost. The UDTValue is not modified as this
     * method only reads from the UDTValue.
     *
     * @param udtValue the UDTValue which contains the WJPContainer to load
     * @throws IOException if an I/O error occurs
     * @throws XMLFormatException if the stream data does not comply to the XML
     * schema "wjpcontainer.xsd"
     */
    public void loadFromUDTValue(UDTValue udtValue) throws IOException, XMLFormatException {
        // The type tag must match the one written by saveToUDTValue(), so only values saved as
        // "container" can be loaded here.
        if (!"container".equals(udtValue.getUserDefinedType())) {
            throw new XMLFormatException("the UDT type must be 'container'");
        }
        loadFromStream(udtValue.getValueAsStream());
    }

    /**
     * Loads this WJPContainer with the data provided by the given InputStream.
     * The XML data from the stream is validated against the XML schema
     * "wjpcontainer.xsd". All previous contents and the content of any
     * attribute and its value are lost.
     *
     * @param in the InputStream to read from
     * @throws IOException if an I/O error occurs
     * @throws XMLFormatException if the stream data does not comply to the XML
     * schema
     */
    public void loadFromStream(InputStream in) throws IOException, XMLFormatException {
        // The old state is cleared before parsing. If parsing or validation fails, the container
        // is left empty instead of holding its previous contents.
        containerId = null;
        containerName = null;
        containerDescription = null;
        fields.clear();

        // Validation uses the shared schema. If the schema could not be loaded, this is null, and
        // what that means for validation is up to XMLHelperTools.
        Document doc = XMLHelperTools.getDocumentFromStream(in, getXMLSchema(), null, false);
        Element containerElem = doc.getDocumentElement();

        if (containerElem.hasAttribute("id")) {
            containerId = containerElem.getAttribute("id");
        }
        if (containerElem.hasAttribute("name")) {
            containerName = containerElem.getAttribute("name");
        }
        if (containerElem.hasAttribute("description")) {
            containerDescription = containerElem.getAttribute("description");
        }
        // Fields are read in document order into a LinkedHashMap, so the order survives a save and
        // reload. When two elements share a name, the later one replaces the earlier value but
        // keeps the earlier position.
        for (Element element : getChildrenByTagName(doc.getDocumentElement(), "Element")) {
            String name = element.getAttribute("name");
            AdeptDataType dataType;

            if (element.hasAttribute("type")) {
                String typeString = element.getAttribute("type");
                // valueOf throws IllegalArgumentException for a type name that is not an
                // AdeptDataType constant; that exception is not turned into XMLFormatException.
                dataType = AdeptDataType.valueOf(typeString);
            } else {
                // A missing type attribute defaults to STRING, matching what the value parsing
                // assumes for untyped data.
                dataType = AdeptDataType.STRING;
            }

            // getAttribute returns "" for a missing attribute, so an absent value and value=""
            // look the same here. parseValue turns "" into null for every type except STRING.
            String valueString = element.getAttribute("value");
            Object value = parseValue(valueString, dataType);

            fields.put(name, new Field(name, dataType, value));
        }
    }

    /**
     * Synchronized so the schema is built at most once across threads. After the first call, a
     * failure is only logged and null is returned from then on.
     */
    private static synchronized Schema getXMLSchema() {
        if (!schemaInitialised) {
            try {
                SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                schema = schemaFactory.newSchema(WJPContainer.class.getResource("wjpcontainer.xsd"));
            } catch (SAXException ex) {
                String msg = "could not load the XML Schema for WJPContainer";
                LoggerTools.getLogger(WJPContainer.class).log(Level.WARNING, msg, ex);
            }
            // Set even when loading failed, so the warning is logged once and later loads go on
            // without a schema.
            schemaInitialised = true;
        }
        return schema;
    }

    /*
     default
     */
    static List<Element> getChildrenByTagName(Element parent, String tagName) {
        if (parent == null) {
            throw new IllegalArgumentException("The parameter 'parent' must not be null!");
        }
        List<Element> childElements = new ArrayList<Element>();

        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            // Text, comment and whitespace nodes are skipped by checking the node type before the
            // name.
            if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName)) {
                childElements.add((Element) item);
            }
        }

        return childElements;
    }

    /**
     * Returns the saved contents of this WJPContainer as a UDTValue.
     *
     * @return an UDTValue with the contents of this WJPContainer
     */
    public UDTValue saveToUDTValue() {
        try {
            // Uses the same "container" tag that loadFromUDTValue() checks for.
            return new ADEPT2UDTValue("container", XMLHelperTools.getByteArrayForDocument(createDoc()));
        } catch (IOException ex) {
            // The IOException is wrapped unchecked, since producing bytes for an in-memory
            // document is not expected to fail.
            throw new RuntimeException("an unexpected error occurred", ex);
        }
    }

    /**
     * Saves the current contents of this WJPContainer to the given
     * OutputStream.
     *
     * @param out the OutputStream to write to
     * @throws IOException if an I/O error occurs
     */
    public void saveToStream(OutputStream out) throws IOException {
        XMLHelperTools.writeDocumentToStream(createDoc(), out);
    }

    /**
     * Saves the current contents of this WJPContainer to an InputStream.
     *
     * @return InputStream with the contents of this WJPContainer
     * @throws IOException if an I/O error occurs
     */
    public InputStream saveToStream() throws IOException {
        // The whole document is built in memory before the stream is returned, so changes made
        // afterwards do not show up in it.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        XMLHelperTools.writeDocumentToStream(createDoc(), buffer);
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    private Document createDoc() {
        Document doc = XMLHelperTools.createDocument();
        Element containerElem = doc.createElement("Container");
        doc.appendChild(containerElem);

        if (containerId != null) {
            containerElem.setAttribute("id", containerId);
        }
        if (containerName != null) {
            containerElem.setAttribute("name", containerName);
        }
        if (containerDescription != null) {
            containerElem.setAttribute("description", containerDescription);
        }
        // Fields are written in insertion order. A null value writes no value attribute, and
        // reading the element back gives null again. The exception is STRING, where a missing
        // attribute reads back as "".
        for (Field field : fields.values()) {
            Element fieldElem = doc.createElement("Element");
            containerElem.appendChild(fieldElem);

            fieldElem.setAttribute("name", field.name);
            fieldElem.setAttribute("type", field.dataType.toString());

            // The type is looked up again by name. This always finds the field just iterated, so
            // it equals field.dataType.
            String valueString = formatValue(field.value, getDataType(field.name));
            if (valueString != null) {
                fieldElem.setAttribute("value", valueString);
            }
        }

        return doc;
    }

    // -------------------------
    // Meta-Informationen
    // -------------------------

    private String containerId;
    private String containerName;
    private String containerDescription;

    // -------------------------
    // Felder
    // -------------------------

    private Map<String, Field> fields = new LinkedHashMap<String, Field>();

    /**
     * Returns the names of all the fields in this WJPContainer.
     *
     * @return an array with all field names
     */
    public String[] getFieldNames() {
        // Returns a new array in insertion order; changing it does not change the container.
        return ArrayTools.toArray(fields.keySet(), String.class);
    }

    /**
     * Returns the number of fields in this WJPContainer.
     *
     * @return the number of fields
     */
    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Checks if the WJPContainer has a field with the given name.
     *
     * @param fieldName the name of the field
     * @return true if this WJPContainer has a field with the given name, false
     * otherwise
     */
    public boolean hasField(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");
        return fields.containsKey(fieldName);
    }

    /**
     * Adds a new field to this WJPContainer of the given data type with an all
     * NULL values. Throws an IllegalArgumentException if there is already a
     * field with the given name in this container.
     *
     * @param fieldName the name of the new field
     * @param dataType the data type of the new field
     * @throws IllegalArgumentException if there is already a field with the same
     * name in this WJPContainer
     */
    public void addField(String fieldName, AdeptDataType dataType) {
        ArgChecks.notNull(fieldName, "fieldName");
        ArgChecks.notNull(dataType, "dataType");

        if (fields.containsKey(fieldName)) {
            String msg = "field '%s' already exists";
            msg = String.format(msg, fieldName);
            throw new IllegalArgumentException(msg);
        }
        // A new field starts with a null value.
        fields.put(fieldName, new Field(fieldName, dataType));
    }

    /**
     * Removes the field with the given name. Throws an
     * IllegalArgumentException if there is no field with the given name in this
     * container.
     *
     * @param fieldName the name of the field to remove
     * @throws IllegalArgumentException if there is no field with the given name
     * in this WJPContainer
     */
    public void removeField(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            String msg = "unknown field '%s'";
            msg = String.format(msg, fieldName);
            throw new IllegalArgumentException(msg);
        }
        fields.remove(fieldName);
    }

    /**
     * Returns the data type for the field with the given name. If the
     * WJPContainer has not such a field, an IllegalArgumentException is
     * thrown.
     *
     * @param fieldName the name of the field
     * @return the data type of the field
     * @throws IllegalArgumentException if the given field does not exists in
     * this WJPContainer
     */
    public AdeptDataType getDataType(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            String msg = "unknown field '%s'";
            msg = String.format(msg, fieldName);
            throw new IllegalArgumentException(msg);
        }
        return field.dataType;
    }

    /**
     * Returns the value of the given field. The Object of the
     * returned value is null if no value has been set or it has the correct
     * Java class Object type otherwise:
     * <ul>
     * <li>for BOOLEAN: Boolean</li>
     * <li>for INTEGER: Long</li>
     * <li>for FLOAT: Double</li>
     * <li>for STRING: String</li>
     * <li>for DATE: Date</li>
     * <li>for URI: URI</li>
     * </ul>
     * The value of a field can be null also if it has been explicitly set to
     * null or has been left out when reading.
     *
     * @param fieldName the name of the field
     * @return the value of the field as an Object, null if no value has been
     * set
     * @throws IllegalArgumentException if the field does not exists in this
     * WJPContainer
     */
    public Object getValue(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            String msg = "unknown field '%s'";
            msg = String.format(msg, fieldName);
            throw new IllegalArgumentException(msg);
        }
        return field.value;
    }

    /**
     * Sets the given value to the given field. To remove a value null has to be
     * set explicitly. Note that when writing the WJPContainer to a stream, all
     * values that have null set or that have never been set (for example by
     * reading an incomplete XML file), are not written and are hence null also
     * when reading again the XML. The Object of the given value needs to be of
     * a specific type depending on the data type of the field:
     * <ul>
     * <li>for BOOLEAN: Boolean</li>
     * <li>for INTEGER: Long</li>
     * <li>for FLOAT: Double</li>
     * <li>for STRING: String</li>
     * <li>for DATE: Date</li>
     * <li>for URI: URI</li>
     * </ul>
     *
     *
     * @param fieldName the name of the field
     * @param value the new value to set for the given field
     * @throws IllegalArgumentException if the field does not exists in this
     * WJPContainer or if the value Object does not match the data type of the
     * field
     */
    public void setValue(String fieldName, Object value) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            String msg = "unknown field '%s'";
            msg = String.format(msg, fieldName);
            throw new IllegalArgumentException(msg);
        }
        checkValue(value, field.dataType);
        // The value is stored as given, not copied, so a caller keeping a reference to a mutable
        // Date can change the stored value.
        field.value = value;
    }

    // -------------------------
    // Hilfsklassen
    // -------------------------

    private static class Field {

        private final String name;
        private final AdeptDataType dataType;
        private Object value;

        private Field(String name, AdeptDataType dataType) {
            this.name = name;
            this.dataType = dataType;
        }

        private Field(String name, AdeptDataType dataType, Object value) {
            this(name, dataType);
            this.value = value;
        }
    }

    /*default*/ static void checkValue(Object value, AdeptDataType dataType) {
        if (value != null) {
            try {
                switch (dataType) {
                    case BOOLEAN:
                        Boolean.class.cast(value);
                        break;
                    case INTEGER:
                        Long.class.cast(value);
                        break;
                    case FLOAT:
                        Double.class.cast(value);
                        break;
                    case STRING:
                        String.class.cast(value);
                        break;
                    case DATE:
                        Date.class.cast(value);
                        break;
                    case URI:
                        URI.class.cast(value);
                        break;
                    default:
                        // Reached only for AdeptDataType constants not listed above; this is an
                        // unchecked failure rather than IllegalArgumentException.
                        throw new RuntimeException("unsupported data type: " + dataType);
                }
            } catch (ClassCastException ex) {
                String msg = "value has wrong object value for data type of the field";
                throw new IllegalArgumentException(msg, ex);
            }
        }
    }

    /*default*/ static Object parseValue(String valueString, AdeptDataType dataType) {
        // parse value
        Object value;
        // A null valueString throws NullPointerException here. A null dataType only throws when
        // valueString is not empty, at the switch.
        if (valueString.equals("")) {
            if (dataType == AdeptDataType.STRING) {
                value = "";
            } else {
                value = null;
            }
        } else {
            switch (dataType) {
                case BOOLEAN:
                    // parseBoolean never fails: anything other than a case-insensitive "true"
                    // gives false.
                    value = Boolean.parseBoolean(valueString);
                    break;
                case INTEGER:
                    // A malformed or out-of-range number throws NumberFormatException, for example
                    // "9223372036854775808", which is one more than Long.MAX_VALUE.
                    value = Long.parseLong(valueString);
                    break;
                case FLOAT:
                    value = Double.parseDouble(valueString);
                    break;
                case STRING:
                    value = valueString;
                    break;
                case DATE:
                    try {
                        // the given date string is always relative to UTC
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // DateFormat.parse(String) can stop at the end of a matching prefix, so
                        // trailing text after a valid date is ignored.
                        value = df.parse(valueString);
                    } catch (ParseException ex) {
                        // An unparsable date becomes an unchecked exception rather than
                        // XMLFormatException.
                        throw new RuntimeException(ex);
                    }
                    break;
                case URI:
                    // Invalid URI syntax throws IllegalArgumentException.
                    value = URI.create(valueString);
                    break;
                default:
                    throw new RuntimeException("unsupported data type: " + dataType);
            }
        }
        return value;
    }

    /*default*/ static String formatValue(Object value, AdeptDataType dataType) {
        // save value string
        String valueString;
        if (value == null) {
            valueString = null;
        } else {
            try {
                switch (dataType) {
                    case BOOLEAN:
                        valueString = ((Boolean) value).toString();
                        break;
                    case INTEGER:
                        valueString = ((Long) value).toString();
                        break;
                    case FLOAT:
                        // Double.toString can give "NaN", "Infinity" or exponent forms such as
                        // "1.0E10", and Double.parseDouble reads all of these back.
                        valueString = ((Double) value).toString();
                        break;
                    case STRING:
                        valueString = (String) value;
                        break;
                    case DATE:
                        // the date always gets saved relative to the UTC time zone
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        valueString = df.format((Date) value);
                        break;
                    case URI:
                        valueString = ((URI) value).toString();
                        break;
                    default:
                        throw new RuntimeException("unsupported data type: " + dataType);
                }
            } catch (ClassCastException ex) {
                String msg = "value has wrong object value for data type of the field";
                throw new IllegalArgumentException(msg, ex);
            }
        }
        return valueString;
    }
}
