package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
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

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class provides the ability to manage the data of a <b>WF-CONTAINER</b> user-defined data type
 * (UDT). It provides two different ways to interact with the data. First, it provides a generic
 * way to create or deserialize data and to serialize data. Second, it also offers typesafe access
 * to certain data fields.
 * <p/>
 * Using the generic means of the class, the data of the data container is represented in a
 * generic XML structure.
 * <p/>
 * Using the typesafe access methods, the data fields of the data container can be created and
 * setting or retrieving data can be performed in a typesafe way. The fields are represented by
 * their field names and field data types. In addition to the field values, information about the
 * container itself is kept, too.
 * <p/>
 * The available <b>data types</b> are boolean, integer, float, string, date and URI,
 * represented by <b>Boolean</b>, <b>Long</b>, <b>Double</b>, <b>String</b>, <b>Date</b> and
 * <b>URI</b> objects in Java. The String corresponding to a <b>date</b> must have the format
 * <em>yyyy-MM-dd HH:mm:ss.SSS</em> (UTC). These representations of values are used to exchange
 * values between the data container and the XML representation of the data.
 *
 * @see WebFormSubtable
 */
public class WebFormContainer {

  /**
   * Variable used for synchronised lazy initialisation of the XML schema reference.
   */
  private static boolean schemaInitialised = false;


  /**
   * XML schema of the WF-CONTAINER UDT.
   */
  private static Schema schema;


  /**
   * Identifier of the data container.
   */
  private String containerId;


  /**
   * Name of the data container.
   */
  private String containerName;


  /**
   * Description of the data container.
   */
  private String containerDescription;


  /**
   * Storage for all field information of the data container.
   */
  private Map<String, Field> fields = new LinkedHashMap<>();


  /**
   * Initialise the data container by means of the data of the given {@link UDTValue}, which must
   * be of type <em>container</em>.
   *
   * @param udtValue
   *          the given value of the container UDT
   *
   * @throws IOException
   *           if the reading of the value fails
   * @throws XMLFormatException
   *           if the given value is invalid regarding the capabilities of this class
   */
  public void loadFromUDTValue(UDTValue udtValue)
      throws IOException, XMLFormatException {
    // The type name is compared before the stream is opened, so a value of any other UDT fails
    // without its content being read.
    if (!"container".equals(udtValue.getUserDefinedType())) {
      throw new XMLFormatException("the UDT type must be 'container'");
    }

    // delegate to generic method
    loadFromStream(udtValue.getValueAsStream());
  }


  /**
   * Initialise the data container by means of the data of the given XML stream, which must
   * conform to the corresponding XML schema.
   *
   * @param in
   *          the given XML stream of the container UDT
   *
   * @throws IOException
   *           if the given stream could not be read
   * @throws XMLFormatException
   *           if the given stream does not conform to the corresponding schema
   */
  public void loadFromStream(InputStream in)
      throws IOException, XMLFormatException {
    // reset all data fields
    containerId = null;
    // All state is cleared before parsing, so a failed load leaves an empty container rather than
    // a mix of old and new fields.
    containerName = null;
    containerDescription = null;
    fields.clear();

    // load and validate given XML document
    Document doc = XMLHelperTools.getDocumentFromStream(in, getXMLSchema(), null, false);

    // initialise all data structures of this data container
    Element containerElem = doc.getDocumentElement();
    // Attributes absent from the XML stay null, and createDoc then omits them, so absence survives
    // a load/save round trip.
    if (containerElem.hasAttribute("id")) {
      containerId = containerElem.getAttribute("id");
    }
    if (containerElem.hasAttribute("name")) {
      containerName = containerElem.getAttribute("name");
    }
    if (containerElem.hasAttribute("description")) {
      containerDescription = containerElem.getAttribute("description");
    }

    // create all field entries of this data container
    for (Element element : getChildrenByTagName(doc.getDocumentElement(), "Element")) {
      // Duplicate names in the XML are not rejected; a later element with the same name replaces
      // the earlier field but keeps its first position in the insertion-ordered map.
      String name = element.getAttribute("name");

      // get data type - use STRING by default
      ProcessConstants.AdeptDataType dataType;
      if (element.hasAttribute("type")) {
        String typeString = element.getAttribute("type");
        // valueOf needs the exact enum constant name, for example "INTEGER"; any other spelling
        // throws IllegalArgumentException instead of XMLFormatException.
        dataType = ProcessConstants.AdeptDataType.valueOf(typeString);
      } else {
        dataType = ProcessConstants.AdeptDataType.STRING;
      }

      // get value as a String and parse to required data type
      String valueString = element.getAttribute("value");
      // A missing value attribute yields "", which parseValue turns into null for non-string types
      // and into "" for STRING.
      Object value = parseValue(valueString, dataType);

      fields.put(name, new Field(name, dataType, value));
    }
  }


  /**
   * Get synchronised static reference to the XML schema for this class used for verification.
   *
   * @return the XML schema reference used for verification
   */
  private static synchronized Schema getXMLSchema() {
    // The flag is set even when loading the schema fails, so the failure is logged once and later
    // calls return a null schema without retrying.
    if (!schemaInitialised) {
      try {
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The schema file is resolved relative to this class's package on the class path.
        schema = schemaFactory.newSchema(WebFormContainer.class.getResource("webformcontainer.xsd"));
      } catch (SAXException ex) {
        String msg = "could not load the XML Schema for WebFormContainer";
        LoggerTools.getLogger(WebFormContainer.class).log(Level.WARNING, msg, ex);
      }
      schemaInitialised = true;
    }
    return schema;
  }



  /**
   * Helper method retrieving all direct child elements of the given parent element with the given
   * tag name.
   *
   * @throws IllegalArgumentException
   *           if the value of <code>parent</code> is null.
   */
  static List<Element> getChildrenByTagName(Element parent, String tagName) {
    // Only direct children are scanned; matching elements nested deeper are not returned.
    if (parent == null) {
      throw new IllegalArgumentException("The parameter 'parent' must not be null!");
    }

    List<Element> childElements = new ArrayList<>();
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node item = children.item(i);
      if (item.getNodeType() == Node.ELEMENT_NODE) {
        // The comparison uses the node name with its prefix, so a prefixed tag such as "x:Element"
        // does not match "Element".
        if (item.getNodeName().equals(tagName)) {
          childElements.add((Element) item);
        }
      }
    }
    return childElements;
  }



  /**
   * Write the data of the data container as content of the WF-CONTAINER UDT.
   *
   * @return the <em>container</em> UDT value generated
   */
  public UDTValue saveToUDTValue() {
    try {
      // IOException cannot be thrown by the caller's input here, so it is wrapped unchecked to
      // keep the method signature free of checked exceptions.
      return new ADEPT2UDTValue("container", XMLHelperTools.getByteArrayForDocument(createDoc()));
    } catch (IOException ex) {
      throw new RuntimeException("an unexpected error occurred", ex);
    }
  }


  /**
   * Write the data of the data container as XML stream to the given stream. Basically, a root
   * element of type <em>Container</em> is written containing for each field a child element of type
   * <em>Element</em>.
   *
   * @param out
   *          the stream to which the data container is serialized
   *
   * @throws IOException
   *           if the writing of XML fails
   */
  public void saveToStream(OutputStream out)
      throws IOException {
    XMLHelperTools.writeDocumentToStream(createDoc(), out);
  }


  /**
   * Writes the data of the data container as XML stream and returns this stream. Basically, a root
   * element of type <em>Container</em> is written containing for each field a child element of type
   * <em>Element</em>.
   *
   * @return the stream to which the data container is serialized
   *
   * @throws IOException
   *           if the writing of XML fails
   */
  public InputStream saveToStream()
      throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    XMLHelperTools.writeDocumentToStream(createDoc(), buffer);
    // The whole document is buffered in memory before a stream over it is returned.
    return new ByteArrayInputStream(buffer.toByteArray());
  }

  /**
   * Creates a document for the contents of this container that can be written to a stream.
   *
   * @return The document.
   */
  private Document createDoc() {
    // Elements are written in field insertion order, matching the order fields were loaded or
    // added.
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

    // create all field elements
    for (Field field : fields.values()) {
      Element fieldElem = doc.createElement("Element");
      containerElem.appendChild(fieldElem);

      fieldElem.setAttribute("name", field.name);
      // The type attribute is always written, even for STRING, so a reload never falls back to the
      // default type.
      fieldElem.setAttribute("type", field.dataType.toString());

      // A null value produces no value attribute; on reload that becomes null again, except for
      // STRING fields, which come back as "".
      String valueString = formatValue(field.value, getDataType(field.name));
      if (valueString != null) {
        fieldElem.setAttribute("value", valueString);
      }
    }
    return doc;
  }

  /**
   * Return the names of all fields of the data container.
   *
   * @return an array with the names of all fields
   */
  public String[] getFieldNames() {
    // The returned array is a snapshot in insertion order; changing it does not affect the fields.
    return ArrayTools.toArray(fields.keySet(), String.class);
  }


  /**
   * Return the number of fields of the data container.
   *
   * @return the number of fields of this data container
   */
  public int getFieldCount() {
    return fields.size();
  }


  /**
   * Returns whether a field with the given name exists.
   *
   * @param fieldName
   *          the field under consideration
   *
   * @return <em>true</em>, if a field with the given name exists
   *
   * @throws IllegalArgumentException
   *           if the field name is <em>null</em>
   */
  public boolean hasField(String fieldName) {
    ArgChecks.notNull(fieldName, "fieldName");
    return fields.containsKey(fieldName);
  }


  /**
   * Adds a field of the given name and the given data type to the data fields of this data
   * container.
   *
   * @param fieldName
   *          the name of the field to be added
   * @param dataType
   *          the data type of the field
   *
   * @throws IllegalArgumentException
   *           if the field name or data type is <em>null</em> or if a field with the given
   *           name already exists
   */
  public void addField(String fieldName, AdeptDataType dataType) {
    ArgChecks.notNull(fieldName, "fieldName");
    ArgChecks.notNull(dataType, "dataType");

    // Existing fields are never replaced here; changing a field's type requires removing and
    // re-adding it.
    if (fields.containsKey(fieldName)) {
      String msg = "field '%s' already exists";
      msg = String.format(msg, fieldName);
      throw new IllegalArgumentException(msg);
    }

    // A new field starts with a null value, meaning unset.
    fields.put(fieldName, new Field(fieldName, dataType));
  }


  /**
   * Removes the field with the given name from the fields of this data container.
   *
   * @param fieldName
   *          the name of the field to be removed
   *
   * @throws IllegalArgumentException
   *           if the given name of the field to be removed is <em>null</em> or there is no field
   *           with the given name
   */
  public void removeField(String fieldName) {
    ArgChecks.notNull(fieldName, "fieldName");

    // check for existence of field and retrieve it
    Field field = fields.get(fieldName);
    if (field == null) {
      String msg = "unknown field '%s'";
      msg = String.format(msg, fieldName);
      throw new IllegalArgumentException(msg);
    }

    fields.remove(fieldName);
  }


  /**
   * Return the data type of the given field.
   *
   * @param fieldName
   *          the given field name
   *
   * @return the data type of the field
   *
   * @throws IllegalArgumentException
   *           if the given name of the field to be addressed is <em>null</em> or there is no field
   *           with the given name
   */
  public AdeptDataType getDataType(String fieldName) {
    ArgChecks.notNull(fieldName, "fieldName");

    // check for existence of field and retrieve it
    Field field = fields.get(fieldName);
    if (field == null) {
      String msg = "unknown field '%s'";
      msg = String.format(msg, fieldName);
      throw new IllegalArgumentException(msg);
    }

    return field.dataType;
  }


  /**
   * Return the current value of the given field. The value is typed according to the data type of
   * the given field.
   *
   * @param fieldName
   *          the given field name
   *
   * @return the current value of the field
   *
   * @throws IllegalArgumentException
   *           if the given name of the field to be addressed is <em>null</em> or there is no field
   *           with the given name
   */
  public Object getValue(String fieldName) {
    ArgChecks.notNull(fieldName, "fieldName");

    // check for existence of field and retrieve it
    Field field = fields.get(fieldName);
    if (field == null) {
      String msg = "unknown field '%s'";
      msg = String.format(msg, fieldName);
      throw new IllegalArgumentException(msg);
    }

    return field.value;
  }


  /**
   * Set the value of the given field to the given value. The value must be typed according to the
   * data type of the given field. If the given value is <em>null</em>, then the field is considered
   * to be unset.
   *
   * @param fieldName
   *          the given field name
   * @param value
   *          the given field value
   *
   * @throws IllegalArgumentException
   *           if the given name of the field to be addresses is <em>null</em>, if there is no field
   *           with the given name or if the given data object is inconsistent with the field data
   *           type
   */
  public void setValue(String fieldName, Object value) {
    ArgChecks.notNull(fieldName, "fieldName");

    // check for existence of field and retrieve it
    Field field = fields.get(fieldName);
    if (field == null) {
      String msg = "unknown field '%s'";
      msg = String.format(msg, fieldName);
      throw new IllegalArgumentException(msg);
    }

    // check that the given value has the correct class for the data type of the field
    checkValue(value, field.dataType);

    // null passes checkValue and marks the field as unset.
    field.value = value;
  }



  /**
   * This is a helper class used for editing and storage of field data of the data container.
   */
  private static class Field {

    /**
     * Name and type are final; only the value changes after creation.
     */
    private final String name; // name of the field
    private final AdeptDataType dataType; // data type of the field
    private Object value; // current value of the field


    /**
     * Creates a new field with the given name and data type.
     */
    private Field(String name, AdeptDataType dataType) {
      this.name = name;
      this.dataType = dataType;
    }


    /**
     * Creates a new field with the given name, data type and value.
     *
     * @param name name of the field
     * @param dataType data type of the field
     * @param value current value of the field
     */
    private Field(String name, AdeptDataType dataType, Object value) {
      this(name, dataType);
      this.value = value;
    }
  }



  /**
   * Ensures that the given value has a matching object data type for the given {@link AdeptDataType
   * data type}.
   *
   * @param value the given value
   * @param dataType the given {@link AdeptDataType data type}
   *
   * @throws IllegalArgumentException if the given value has a wrong object data type
   */
  static void checkValue(Object value, AdeptDataType dataType) {
    // null is accepted for every data type and means unset.
    if (value != null) {
      try {
        switch (dataType) {
          case BOOLEAN:
            // The casts serve only as type checks; a Long passed for a FLOAT field, for example,
            // is rejected even though it is numeric.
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
            // This branch is not caught by the ClassCastException handler, so unsupported types
            // surface as RuntimeException.
            throw new RuntimeException("unsupported data type: " + dataType);
        }
      } catch (ClassCastException ex) {
        String msg = "value has wrong object value for data type of the field";
        throw new IllegalArgumentException(msg, ex);
      }
    }
  }


  /**
   * Parse the given string representation of a data value and return a corresponding data object
   * for the given {@link AdeptDataType data type}. The returned data object type corresponds to the
   * data type to be dealt with outside the data container, see above for details.
   *
   * @param valueString the string representation of the data value
   * @param dataType the given {@link AdeptDataType data type}
   *
   * @return the corresponding data object
   */
  static Object parseValue(String valueString, AdeptDataType dataType) {
    Object value;
    // An empty string is the only representation of unset; a non-empty text is always parsed for
    // its type.
    if (valueString.equals("")) {
      // special handling for empty strings -> create empty string for strings, otherwise null
      if (dataType == AdeptDataType.STRING) {
        value = "";
      } else {
        value = null;
      }
    } else {
      // create Java object for the string
      switch (dataType) {
        case BOOLEAN:
          // parseBoolean never fails: any text other than a case-insensitive "true" becomes false.
          value = Boolean.parseBoolean(valueString);
          break;
        case INTEGER:
          // Long.parseLong throws NumberFormatException for non-numeric or overflowing text such
          // as "9223372036854775808".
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
            // A new formatter per call, since SimpleDateFormat is not thread-safe; UTC makes
            // "2000-01-02 03:04:05.006" mean the same instant on every host.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            value = df.parse(valueString);
          } catch (ParseException ex) {
            throw new RuntimeException(ex);
          }
          break;
        case URI:
          // URI.create throws IllegalArgumentException for text that is not a valid URI.
          value = URI.create(valueString);
          break;
        default:
          throw new RuntimeException("unsupported data type: " + dataType);
      }
    }
    return value;
  }


  /**
   * The inverse method of {@link #parseValue(String, AdeptDataType)}. Converts a Java object
   * representation of the given data type into a string representation.
   *
   * @param value the given data value as a Java data object
   * @param dataType the given {@link AdeptDataType data type}
   *
   * @return the data value represented in string format
   */
  static String formatValue(Object value, AdeptDataType dataType) {
    String valueString;
    // null yields null so callers omit the attribute instead of writing an empty string.
    if (value == null) {
      valueString = null;
    } else {
      // convert Java object into string representation
      try {
        switch (dataType) {
          case BOOLEAN:
            valueString = ((Boolean) value).toString();
            break;
          case INTEGER:
            valueString = ((Long) value).toString();
            break;
          case FLOAT:
            // Double.toString may produce exponent form such as "1.0E10", which parseDouble reads
            // back unchanged.
            valueString = ((Double) value).toString();
            break;
          case STRING:
            valueString = (String) value;
            break;
          case DATE:
            // Uses the same pattern and UTC zone as parseValue so dates round-trip to the
            // millisecond.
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
