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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * This class provides the ability to manage the data of a <b>WF-SUBTABLE</b> user-defined data type
 * (UDT). It provides two different ways to interact with the data. First, it provides a generic way
 * to create or deserialize data and to serialize data. Second, it also offers typesafe access to
 * certain table data.
 * <p/>
 * Using the generic means of the class, the data of the data table is represented in a generic
 * XML structure.
 * <p/>
 * Using the typesafe access methods, typed columns can be defined and setting or retrieving data
 * can be performed in a typesafe way. The columns are represented by column names and column data
 * types.
 * <p/>
 * The available <b>data types</b> are boolean, integer, float, string, date and URI,
 * represented by <b>Boolean</b>, <b>Long</b>, <b>Double</b>, <b>String</b>, <b>Date</b> and
 * <b>URI</b> objects in Java. The String corresponding to a <b>date</b> must have the format
 * <em>yyyy-MM-dd HH:mm:ss.SSS</em> (UTC). These representations of values are used to exchange
 * values between the data table and the XML representation of the data.
 */
public class WebFormSubtable {

  /**
   * Variable used for synchronised lazy initialisation of the XML schema reference.
   */
  private static boolean schemaInitialised = false;


  /**
   * XML schema of the WF-SUBTABLE UDT.
   */
  private static Schema schema;


  /** Storage for the name of the table. */
  private String subtableName;


  /** Storage for the column definitions, maps column names to data types. */
  private final Map<String, AdeptDataType> columns = new LinkedHashMap<>();


  /** Storage for the table data, a list of rows, which map column names to values. */
  private final List<Map<String, Object>> rows = new ArrayList<>();



  /**
   * Initialise the data table by means of the data of the given {@link UDTValue}, which must be of
   * type <em>subtable</em>.
   *
   * @param udtValue
   *          the given value of the subtable UDT
   *
   * @throws IOException
   *           if the reading of the value fails
   * @throws XMLFormatException
   *           if the given value is invalid regarding the capabilities of this class
   */
  public void loadFromUDTValue(UDTValue udtValue)
      throws IOException, XMLFormatException {
    // The type name is checked before the stream is read, so only subtable values are loaded.
    if (!"subtable".equals(udtValue.getUserDefinedType())) {
      throw new XMLFormatException("the UDT type must be 'subtable'");
    }

    // delegate to generic method
    loadFromStream(udtValue.getValueAsStream());
  }


  /**
   * Initialise the data table by means of the data of the given XML stream, which must conform to
   * the corresponding XML schema.
   *
   * @param in
   *          the given XML stream of the subtable UDT
   *
   * @throws IOException
   *           if the given stream could not be read
   * @throws XMLFormatException
   *           if the given stream does not conform to the corresponding schema
   */
  public void loadFromStream(InputStream in)
      throws IOException, XMLFormatException {

    // reset all data fields
    subtableName = null;
    // Columns and rows are cleared first, so a failed load leaves an empty table rather than mixed
    // data.
    columns.clear();
    rows.clear();

    // load and validate given XML document
    Document doc = XMLHelperTools.getDocumentFromStream(in, getXMLSchema(), null, true);

    // get subtable name
    Element subtableElem = doc.getDocumentElement();
    if (subtableElem.hasAttribute("name")) {
      subtableName = subtableElem.getAttribute("name");
    }

    // create the column definitions
    Element schemaElem = getChildByTagName(doc.getDocumentElement(), "Schema");
    // The Schema element is optional; without it no columns are defined and all values load as
    // strings.
    if (schemaElem != null) {
      for (Element columnElem : WebFormContainer.getChildrenByTagName(schemaElem, "Column")) {
        String name = columnElem.getAttribute("name");
        AdeptDataType dataType;
        if (columnElem.hasAttribute("type")) {
          String typeString = columnElem.getAttribute("type");
          // valueOf needs the exact enum constant name; any other text throws
          // IllegalArgumentException.
          dataType = AdeptDataType.valueOf(typeString);
        } else {
          dataType = AdeptDataType.STRING;
        }
        // A repeated column name replaces the earlier type but keeps its first position.
        columns.put(name, dataType);
      }
    }

    // create rows by row list and fill their values
    for (Element rowElem : WebFormContainer.getChildrenByTagName(doc.getDocumentElement(), "Row")) {

      // add new row to data structure
      Map<String, Object> row = new HashMap<>();

      // read the values by each element
      for (Element elemElem : WebFormContainer.getChildrenByTagName(rowElem, "Element")) {

        // initialise value, use STRING for values without column definition
        String name = elemElem.getAttribute("name");
        // A missing value attribute yields "", which parseValue turns into null for non-string
        // columns.
        String valueString = elemElem.getAttribute("value");
        // Columns must be read before rows, because each row value is parsed with its column's
        // type.
        AdeptDataType dataType = columns.get(name);
        // Elements naming no defined column are still kept in the row as strings, though getValue
        // and setValue reject such names.
        if (dataType == null) {
          dataType = AdeptDataType.STRING;
        }
        Object value = WebFormContainer.parseValue(valueString, dataType);

        // store in data structure
        row.put(name, value);
      }

      // Row id attributes are ignored on load; rows keep their document order and get indices from
      // 0.
      rows.add(row);
    }
  }


  /**
   * Get synchronised static reference to the XML schema for this class used for verification.
   *
   * @return the XML schema reference used for verification
   */
  private static synchronized Schema getXMLSchema() {
    // The flag is set even on failure, so a missing schema is logged once and null is returned
    // afterwards.
    if (!schemaInitialised) {
      try {
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        schema = schemaFactory.newSchema(WebFormSubtable.class.getResource("webformsubtable.xsd"));
      } catch (SAXException ex) {
        String msg = "could not load the XML Schema for WebFormSubtable";
        LoggerTools.getLogger(WebFormSubtable.class).log(Level.WARNING, msg, ex);
      }
      schemaInitialised = true;
    }
    return schema;
  }


  /**
   * Helper method retrieving the first direct child element of the given parent element with the
   * given tag name.
   *
   * @param parent the given parent element to search in
   * @param tagName the given tag name of the child element
   *
   * @return the first child of the given parent element with the given tag name or null if no
   * such element exists
   */
  private static Element getChildByTagName(Element parent, String tagName) {
    // Only direct children are scanned and the first match wins; later elements with the same tag
    // are ignored.
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node item = children.item(i);
      if (item.getNodeType() == Node.ELEMENT_NODE) {
        if (item.getNodeName().equals(tagName)) {
          return (Element) item;
        }
      }
    }
    return null;
  }


  /**
   * Write the data of the data table as content of the WF-SUBTABLE UDT.
   *
   * @return the <em>subtable</em> UDT value generated
   */
  public UDTValue saveToUDTValue() {
    try {
      // IOException is wrapped unchecked to keep the method signature free of checked exceptions.
      return new ADEPT2UDTValue("subtable", XMLHelperTools.getByteArrayForDocument(createDoc()));
    } catch (IOException ex) {
      throw new RuntimeException("an unexpected error occurred", ex);
    }
  }


  /**
   * Write the data of the data table as XML stream to the given stream. Basically, a root
   * element of type <em>Subtable</em> is written. If columns are defined, it contains a
   * <em>Schema</em> element with a child element of type <em>Column</em> for each data column,
   * having a name and a data type. Then, it contains a <em>Row</em> element with a running id for
   * each row. This row element contains for each column a child element of type
   * <em>Element</em> and a corresponding value.
   *
   * @param out
   *          the stream to which the data table is serialized
   *
   * @throws IOException
   *           if the writing of XML fails
   */
  public void saveToStream(OutputStream out)
      throws IOException {
    XMLHelperTools.writeDocumentToStream(createDoc(), out);
  }


  /**
   * Writes the data of the data table as XML stream and returns this stream. Basically, a root
   * element of type <em>Subtable</em> is written. If columns are defined, it contains a
   * <em>Schema</em> element with a child element of type <em>Column</em> for each data column,
   * having a name and a data type. Then, it contains a <em>Row</em> element with a running id for
   * each row. This row element contains for each column a child element of type
   * <em>Element</em> and a corresponding value.
   *
   * @return the stream to which the data table is serialized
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
   * Creates a document for the contents of this table that can be written to a stream.
   *
   * @return The document.
   */
  private Document createDoc() {
    Document doc = XMLHelperTools.createDocument();

    Element subtableElem = doc.createElement("Subtable");
    doc.appendChild(subtableElem);

    if (subtableName != null) {
      subtableElem.setAttribute("name", subtableName);
    }

    // create all elements for the column definitions
    if (columns.size() > 0) {
      Element schemaElem = doc.createElement("Schema");
      subtableElem.appendChild(schemaElem);

      for (Map.Entry<String, AdeptDataType> entry : columns.entrySet()) {
        Element columnElem = doc.createElement("Column");
        schemaElem.appendChild(columnElem);
        columnElem.setAttribute("name", entry.getKey());
        columnElem.setAttribute("type", entry.getValue().toString());
      }
    }

    // create all elements for the data rows
    int index = 1;
    for (Map<String, Object> row : rows) {
      Element rowElem = doc.createElement("Row");
      subtableElem.appendChild(rowElem);
      // Ids run from 1 in list order, so the row at index 0 gets id "1"; they are written only and
      // not read back.
      rowElem.setAttribute("id", Integer.toString(index));

      // create an entry for all columns - use existing order if defined, otherwise base on row values
      Set<String> colNames;
      // With defined columns, values stored under other names are not written; without columns,
      // each row writes its own keys, in hash order.
      if (columns.size() > 0) {
        colNames = columns.keySet();
      } else {
        colNames = row.keySet();
      }

      for (String colName : colNames) {
        Element elementElem = doc.createElement("Element");
        rowElem.appendChild(elementElem);

        // get the value and convert it to string, use STRING for values without column definition
        Object value = row.get(colName);

        elementElem.setAttribute("name", colName);
        AdeptDataType dataType = columns.get(colName);
        if (dataType == null) {
          dataType = AdeptDataType.STRING;
        }
        String valueString = WebFormContainer.formatValue(value, dataType);
        // Omitting the attribute for null means a null STRING value reloads as "".
        if (valueString != null) {
          elementElem.setAttribute("value", valueString);
        }
      }

      index++;
    }

    return doc;
  }


  /**
   * Returns the names of all columns of the data table.
   *
   * @return an array with the names of all columns
   */
  public String[] getColumnNames() {
    // The returned array is a snapshot in definition order.
    return ArrayTools.toArray(columns.keySet(), String.class);
  }


  /**
   * Returns the number of columns of the data table.
   *
   * @return the number of columns of this data table
   */
  public int getColumnCount() {
    return columns.size();
  }


  /**
   * Returns whether a column with the given name exists.
   *
   * @param columnName
   *          the column under consideration
   *
   * @return <em>true</em>, if a column with the given name exists
   *
   * @throws IllegalArgumentException
   *           if the column name is <em>null</em>
   */
  public boolean hasColumn(String columnName) {
    ArgChecks.notNull(columnName, "columnName");
    return columns.containsKey(columnName);
  }


  /**
   * Adds a column of the given name and the given data type to the data columns of this table.
   * Throws an exception if the column already exists.
   *
   * @param columnName
   *          the name of the column to be added
   * @param dataType
   *          the data type of the column
   *
   * @throws IllegalArgumentException
   *           if the column name or data type is <em>null</em> or if a column with the
   *           given name already exists
   */
  public void addColumn(String columnName, AdeptDataType dataType) {
    ArgChecks.notNull(columnName, "columnName");
    ArgChecks.notNull(dataType, "dataType");

    // Existing columns are never redefined here; changing a type requires removing and re-adding
    // the column.
    if (columns.containsKey(columnName)) {
      String msg = "column '%s' already exists";
      msg = String.format(msg, columnName);
      throw new IllegalArgumentException(msg);
    }

    // Adding a column does not touch existing rows; their values for it read as null until set.
    columns.put(columnName, dataType);
  }


  /**
   * Removes the column with the given name from the columns of this table. Fails if such a column
   * does not exist. Removes all values for the given column.
   *
   * @param columnName
   *          the name of the column to be removed
   *
   * @throws IllegalArgumentException
   *           if the given name of the column to be removed is <em>null</em> or there is no column
   *           with the given name
   */
  public void removeColumn(String columnName) {
    ArgChecks.notNull(columnName, "columnName");

    if (!columns.containsKey(columnName)) {
      String msg = "unknown column '%s'";
      msg = String.format(msg, columnName);
      throw new IllegalArgumentException(msg);
    }

    // delete the column definition
    columns.remove(columnName);

    // delete all values for the given column
    for (Map<String, Object> row : rows) {
      // Values are removed from every row so that no data remains under the removed name.
      row.remove(columnName);
    }
  }


  /**
   * Return the data type of the given column.
   *
   * @param columnName
   *          the name of the requested column
   *
   * @return the data type of the column
   *
   * @throws IllegalArgumentException
   *           if the given name of the column is <em>null</em> or there is no column with the given
   *           name
   */
  public AdeptDataType getDataType(String columnName) {
    ArgChecks.notNull(columnName, "columnName");

    if (!columns.containsKey(columnName)) {
      String msg = "unknown column '%s'";
      msg = String.format(msg, columnName);
      throw new IllegalArgumentException(msg);
    }

    // retrieve the column definition or use String as default data type
    if (columns.size() > 0) {
      return columns.get(columnName);
    } else {
      return AdeptDataType.STRING;
    }
  }


  /**
   * Return the number of rows in this table.
   *
   * @return the number of elements in the row list
   */
  public int getRowCount() {
    return rows.size();
  }


  /**
   * Adds a new empty row to the end of this table.
   *
   * @return the added row index
   */
  public int addRow() {
    // The index is taken before adding, so for a table of 3 rows the new row gets index 3.
    int row = rows.size();
    rows.add(new HashMap<String, Object>());
    return row;
  }


  /**
   * Adds a new row to the end of this table with the given objects in each column and returns the
   * added row index.
   *
   * @param values
   *          the initial value of the row, each column must have a value
   *
   * @return the added row index
   */
  public int addRow(Object... values) {
    // The empty row is added before the values are checked, so a count or type error still leaves
    // the new row in the table.
    int row = addRow();
    setValues(row, values);
    return row;
  }


  /**
   * Inserts a new empty row at the given position. Rows between the row at given position and the
   * end of this table are shifted one row downwards, if available.
   *
   * @param rowIndex given row index
   */
  public void insertRow(int rowIndex) {
    // Valid indices are 0 to the row count inclusive; the count itself appends.
    rows.add(rowIndex, new HashMap<String, Object>());
  }


  /**
   * Inserts a new row at the given position with the given columns values. Rows between the row at
   * given position and the end of this table are shifted one row downwards, if available.
   *
   * @param rowIndex
   *          the position of the new row
   * @param values
   *          the values of the new row, each column must have a value
   */
  public void insertRow(int rowIndex, Object... values) {
    // The row is inserted before the values are set, so invalid values leave an empty row at that
    // position.
    insertRow(rowIndex);
    setValues(rowIndex, values);
  }


  /**
   * Removes the row at the given position and the subsequent rows are shifted one row upwards, if
   * available.
   *
   * @param rowIndex the given row index
   */
  public void removeRow(int rowIndex) {
    rows.remove(rowIndex);
  }


  /**
   * Return the current value of the given column and row. The value is typed according to the data
   * type of the given column.
   *
   * @param columnName
   *          the name of the requested column
   * @param rowIndex
   *          the index of the requested row
   *
   * @return the current value of the column and row or null if no value is set
   *
   * @throws IllegalArgumentException
   *           if the given name of the column is <em>null</em> or there is no column with the
   *           given name
   * @throws IndexOutOfBoundsException
   *           if the row index is out of range
   */
  public Object getValue(String columnName, int rowIndex) {
    ArgChecks.notNull(columnName, "columnName");

    if (!columns.containsKey(columnName)) {
      String msg = "unknown column '%s'";
      msg = String.format(msg, columnName);
      throw new IllegalArgumentException(msg);
    }

    // A row without a value for the column returns null, the same as an unset value.
    return rows.get(rowIndex).get(columnName);
  }


  /**
   * Set the value of the given row and column to the given value. The value must be typed according
   * to the data type of the given column, methods {@link #addColumn(String, AdeptDataType)} and
   * {@link #removeColumn(String)} are to modify column names.
   *
   * @param columnName
   *          the given column name
   * @param rowIndex
   *          the given row index to set
   * @param value
   *          the new value of the given row and column
   *
   * @throws IllegalArgumentException
   *           if the given name of the column to be addressed is <em>null</em>, if there is no
   *           column with the given name or if the given data object is inconsistent with the
   *           column data type
   * @throws IndexOutOfBoundsException
   *           if the row index is out of range
   */
  public void setValue(String columnName, int rowIndex, Object value) {
    ArgChecks.notNull(columnName, "columnName");

    if (!columns.containsKey(columnName)) {
      String msg = "unknown column '%s'";
      msg = String.format(msg, columnName);
      throw new IllegalArgumentException(msg);
    }

    // The type check runs before the row lookup, so a wrong type fails with
    // IllegalArgumentException even for a bad row index.
    WebFormContainer.checkValue(value, columns.get(columnName));

    rows.get(rowIndex).put(columnName, value);
  }


  /**
   * Set all values for the given row. The values must be typed according to the data types of the
   * given columns and the number of given values must correspond to the number of columns.
   * Method {@link #addColumn(String, AdeptDataType)} and {@link #removeColumn(String)} are to
   * modify column names and their data types.
   *
   * @param rowIndex
   *          the given row index of the row to be set
   * @param values
   *          the new values of the row
   *
   * @throws IllegalArgumentException
   *           if number of values and columns do not match
   * @throws IndexOutOfBoundsException
   *           if the row index is out of range
   */
  public void setValues(int rowIndex, Object... values) {
    ArgChecks.notNull(values, "values");

    // Values are matched to columns by position in definition order; for columns (a, b) the call
    // setValues(0, x, y) sets a=x and b=y.
    if (values.length != columns.size()) {
      throw new IllegalArgumentException("number of provided values does not match number of columns");
    }

    int i = 0;
    // Values are set one by one, so a type error on a later column leaves the earlier columns of
    // the row already updated.
    for (String columnName : columns.keySet()) {
      setValue(columnName, rowIndex, values[i]);
      i++;
    }
  }

}
