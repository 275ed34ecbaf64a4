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

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A WJPSubtable contains a list of columns and rows. Each column specifies its
 * name and data type. A value can be set for a column with each row depending on
 * its data type.
 */
@Deprecated
public class WJPSubtable {

    // -------------------------
    // Schema-Handling
    // -------------------------

    private static boolean schemaInitialised = false;
    /**
     * Lazily loaded from "wjpsubtable.xsd" and stays null if loading failed; see getXMLSchema().
     */
    private static Schema schema;

    // -------------------------
    // XML-Handling
    // -------------------------

    /**
     * Loads this WJPSubtable with the contents of the given UDTValue.
     * <p>
     * All previous contents are lost. The UDTValue is not modified as this
     * method only reads from the UDTValue.
     *
     * @param udtValue the UDTValue which contains the WJPSubtable to load
     * @throws IOException if an I/O error occurs
     * @throws XMLFormatException if the stream data does not comply to the XML
     * schema "wjpsubtable.xsd"
     */
    public void loadFromUDTValue(UDTValue udtValue) throws IOException, XMLFormatException {
        // The type tag must match the one written by saveToUDTValue().
        if (!"subtable".equals(udtValue.getUserDefinedType())) {
            throw new XMLFormatException("the UDT type must be 'subtable'");
        }
        loadFromStream(udtValue.getValueAsStream());
    }

    /**
     * Loads this WJPSubtable with the data provided by the given InputStream.
     * The XML data from the stream is validated against the XML schema
     * "wjpsubtable.xsd". All previous contents and the content of any attribute
     * and its value are lost.
     *
     * @param in the InputStream to read from
     * @throws IOException if an I/O error occurs
     * @throws XMLFormatException if the stream data does not comply to the XML
     * schema
     */
    public void loadFromStream(InputStream in) throws IOException, XMLFormatException {
        // All state is cleared first, so a failed load leaves an empty subtable.
        subtableName = null;
        columns.clear();
        rows.clear();

        Document doc = XMLHelperTools.getDocumentFromStream(in, getXMLSchema(), null, true);
        Element subtableElem = doc.getDocumentElement();
        if (subtableElem.hasAttribute("name")) {
            subtableName = subtableElem.getAttribute("name");
        }

        // Only the first Schema child is used; any later ones are ignored.
        Element schemaElem = getChildByTagName(doc.getDocumentElement(), "Schema");
        if (schemaElem != null) {
            for (Element columnElem : WJPContainer.getChildrenByTagName(schemaElem, "Column")) {
                String name = columnElem.getAttribute("name");
                AdeptDataType dataType;
                if (columnElem.hasAttribute("type")) {
                    String typeString = columnElem.getAttribute("type");
                    dataType = AdeptDataType.valueOf(typeString);
                } else {
                    dataType = AdeptDataType.STRING;
                }

                // Columns keep document order. A repeated column name keeps its first position and
                // the later type.
                columns.put(name, dataType);
            }
        }

        // Rows are appended in document order; the id attribute written by createDoc is not read
        // back.
        for (Element rowElem : WJPContainer.getChildrenByTagName(doc.getDocumentElement(), "Row")) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (Element elemElem : WJPContainer.getChildrenByTagName(rowElem, "Element")) {
                String name = elemElem.getAttribute("name");
                String valueString = elemElem.getAttribute("value");

                // A name not declared as a column gives a null type. parseValue then returns ""
                // for an empty value and throws at its switch for a non-empty one. When no Schema
                // is present, only empty values load.
                AdeptDataType dataType = columns.get(name);
                Object value = WJPContainer.parseValue(valueString, dataType);

                // A missing value attribute reads as "" and is stored as null, unless the column
                // is STRING. Cells missing from the XML are simply absent from the row map.
                row.put(name, value);
            }
            rows.add(row);
        }
    }

    private static synchronized Schema getXMLSchema() {
        if (!schemaInitialised) {
            try {
                SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                schema = schemaFactory.newSchema(WJPSubtable.class.getResource("wjpsubtable.xsd"));
            } catch (SAXException ex) {
                String msg = "could not load the XML Schema for WJPSubtable";
                LoggerTools.getLogger(WJPSubtable.class).log(Level.WARNING, msg, ex);
            }
            // Set even on failure, so the warning is logged only once.
            schemaInitialised = true;
        }
        return schema;
    }

    /**
     * Returns the first direct element child with the name, or null if there is none.
     */
    private static Element getChildByTagName(Element parent, String tagName) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName)) {
                return (Element) item;
            }
        }

        return null;
    }

    /**
     * Returns the contents of this WJPSubtable as a UDTValue.
     *
     * @return an UDTValue with the contents of this WJPSubtable
     */
    public UDTValue saveToUDTValue() {
        try {
            // Uses the same "subtable" tag that loadFromUDTValue() checks for.
            return new ADEPT2UDTValue("subtable", XMLHelperTools.getByteArrayForDocument(createDoc()));
        } catch (IOException ex) {
            throw new RuntimeException("an unexpected error occurred", ex);
        }
    }

    /**
     * Saves this WJPSubtable to the given OutputStream.
     *
     * @param out the OutputStream to write to
     * @throws IOException if an I/O error occurs
     */
    public void saveToStream(OutputStream out) throws IOException {
        XMLHelperTools.writeDocumentToStream(createDoc(), out);
    }

    /**
     * Saves the current contents of this WJPSubtable to an InputStream.
     *
     * @return InputStream with the contents of this WJPSubtable
     * @throws IOException if an I/O error occurs
     */
    public InputStream saveToStream() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        XMLHelperTools.writeDocumentToStream(createDoc(), buffer);
        return new ByteArrayInputStream(buffer.toByteArray());
    }

    private Document createDoc() {
        Document doc = XMLHelperTools.createDocument();
        Element subtableElem = doc.createElement("Subtable");
        doc.appendChild(subtableElem);

        if (subtableName != null) {
            subtableElem.setAttribute("name", subtableName);
        }
        // The Schema element is left out when there are no columns.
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

        // Row ids are 1-based and renumbered on each save, so they always match the current row
        // order.
        int index = 1;
        for (Map<String, Object> row : rows) {

            Element rowElem = doc.createElement("Row");
            subtableElem.appendChild(rowElem);
            rowElem.setAttribute("id", Integer.toString(index));

            Set<String> colNames;
            // With no columns, the row's own keys are written and their type lookup gives null.
            // formatValue then fails for any non-null value, and null values are written without a
            // value attribute.
            if (columns.size() > 0) {
                colNames = columns.keySet();
            } else {
                colNames = row.keySet();
            }
            // Every declared column is written for every row, even when the row has no value, so
            // the element order follows column order.
            for (String colName : colNames) {
                Element elementElem = doc.createElement("Element");
                rowElem.appendChild(elementElem);

                Object value = row.get(colName);
                elementElem.setAttribute("name", colName);
                String valueString = WJPContainer.formatValue(value, columns.get(colName));
                if (valueString != null) {
                    elementElem.setAttribute("value", valueString);
                }
            }

            index++;
        }

        return doc;
    }

    // -------------------------
    // Meta-Informationen
    // -------------------------

    private String subtableName;

    // -------------------------
    // Spalten
    // -------------------------

    private final Map<String, AdeptDataType> columns = new LinkedHashMap<String, AdeptDataType>();

    /**
     * Returns the names of all the columns in this WJPSubtable.
     *
     * @return an array with all column names
     */
    public String[] getColumnNames() {
        return ArrayTools.toArray(columns.keySet(), String.class);
    }

    /**
     * Returns the number of columns in this WJPSubtable.
     *
     * @return the number of columns
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Checks if the WJPSubtable has a column with the given name.
     *
     * @param columnName the name of the column
     * @return true if this WJPSubtable has a column with the given name, false
     * otherwise
     */
    public boolean hasColumn(String columnName) {
        ArgChecks.notNull(columnName, "columnName");
        return columns.containsKey(columnName);
    }

    /**
     * Adds a new column to this WJPSubtable of the given data type with an all
     * NULL values. Throws an IllegalArgumentException if there is already a
     * column with the given name in this subtable.
     *
     * @param columnName the name of the new column
     * @param dataType the data type of the new column
     * @throws IllegalArgumentException if there is already a column with the
     * same name in this WJPSubtable
     */
    public void addColumn(String columnName, AdeptDataType dataType) {
        ArgChecks.notNull(columnName, "columnName");
        ArgChecks.notNull(dataType, "dataType");

        if (columns.containsKey(columnName)) {
            String msg = "column '%s' already exists";
            msg = String.format(msg, columnName);
            throw new IllegalArgumentException(msg);
        }
        columns.put(columnName, dataType);
    }

    /**
     * Removes the column with the given name. Throws an
     * IllegalArgumentException if there is no column with the given name in
     * this subtable. Note that this also removes all values at this column.
     *
     * @param columnName the name of the column to remove
     * @throws IllegalArgumentException if there is no column with the given name
     * in this WJPSubtable
     */
    public void removeColumn(String columnName) {
        ArgChecks.notNull(columnName, "columnName");

        if (!columns.containsKey(columnName)) {
            String msg = "unknown column '%s'";
            msg = String.format(msg, columnName);
            throw new IllegalArgumentException(msg);
        }
        // Every row's cell is removed too, so no row keeps a value for an undeclared column.
        columns.remove(columnName);
        for (Map<String, Object> row : rows) {
            row.remove(columnName);
        }
    }

    /**
     * Returns the data type for the column with the given name. If the
     * WJPSubtable has no such a column, an IllegalArgumentException is thrown.
     *
     * @param columnName the name of the column
     * @return the data type of the column
     * @throws IllegalArgumentException if the given column does not exists in
     * this WJPSubtable
     */
    public AdeptDataType getDataType(String columnName) {
        ArgChecks.notNull(columnName, "columnName");

        if (!columns.containsKey(columnName)) {
            String msg = "unknown column '%s'";
            msg = String.format(msg, columnName);
            throw new IllegalArgumentException(msg);
        }
        // The check above already guarantees the column exists, so the map is not empty here and
        // the STRING branch is never taken.
        if (columns.size() > 0) {
            return columns.get(columnName);
        } else {
            return AdeptDataType.STRING;
        }
    }

    // -------------------------
    // Zeilen
    // -------------------------

    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    /**
     * Returns the number of rows in this WJPSubtable.
     *
     * @return the number of rows
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Adds a new empty row to the end. All values in the given row are NULL.
     *
     * @return index of the new row
     */
    public int addRow() {
        // The index is taken before adding, so it is the position of the new row.
        int row = rows.size();
        rows.add(new HashMap<String, Object>());
        return row;
    }

    /**
     * Adds a new row to the end with the given values. Each value needs to match
     * the data type of the corresponding column.
     *
     * @param values the values for the new row
     * @return the index of the new row
     * @throws IllegalArgumentException if the number of values differs or the
     * data type of a value differs
     */
    public int addRow(Object... values) {
        // The empty row stays in the table even if setValues then throws, so a failed call still
        // adds a row.
        int row = addRow();
        setValues(row, values);
        return row;
    }

    /**
     * Inserts a new empty row at the given index into the WJPSubtable. All
     * values in the given row are NULL. Existing rows from the row index up to
     * the end are shifted.
     *
     * @param rowIndex the index of the row to be inserted
     */
    public void insertRow(int rowIndex) {
        // The index must be from 0 to getRowCount(); otherwise IndexOutOfBoundsException is
        // thrown.
        rows.add(rowIndex, new HashMap<String, Object>());
    }

    /**
     * Inserts a new row with the given values at the given index into the
     * WJPSubtable. Each value needs to match the data type of the corresponding
     * column. Existing rows from the row index up to the end are shifted.
     *
     * @param rowIndex the index of the row to be inserted
     * @param values the values for the new row
     * @throws IllegalArgumentException if the number of values differs or the
     * data type of a value differs
     */
    public void insertRow(int rowIndex, Object... values) {
        // The row is inserted before the values are checked, so a rejected call leaves an empty
        // row at rowIndex.
        insertRow(rowIndex);
        setValues(rowIndex, values);
    }

    /**
     * Removes the row with the given index from this WJPSubtable.
     *
     * @param rowIndex the index of the row to be removed
     */
    public void removeRow(int rowIndex) {
        // Rows after the removed one shift down by one index.
        rows.remove(rowIndex);
    }

    /**
     * Returns the value of the given column of the row at the given index in
     * this WJPSubtable. The Object of the returned value is null if no value is
     * set or it has the correct Java class Object type otherwise:
     * <ul>
     * <li>for BOOLEAN: Boolean</li>
     * <li>for INTEGER: Long</li>
     * <li>for FLOAT: Double</li>
     * <li>for STRING: String</li>
     * <li>for DATE: Date</li>
     * <li>for URI: URI</li>
     * </ul>
     *
     * @param columnName the name of the column
     * @param rowIndex the index of the row to get the value from
     * @return the value for the given column and row index, the type of the
     * returned Object depends on the data type of the column
     * @throws IllegalArgumentException if the column does not exists in this
     * WJPSubtable
     */
    public Object getValue(String columnName, int rowIndex) {
        ArgChecks.notNull(columnName, "columnName");

        // get value
        if (!columns.containsKey(columnName)) {
            String msg = "unknown column '%s'";
            msg = String.format(msg, columnName);
            throw new IllegalArgumentException(msg);
        }
        // A row index out of range throws IndexOutOfBoundsException. A cell that was never set
        // gives null.
        return rows.get(rowIndex).get(columnName);
    }

    /**
     * Sets the given value for the given column of the row at the given index.
     * To remove a value null has to be set explicitly. Note that when writing
     * the WJPSubtable to a stream, all values that have null set or that have
     * never been set (for example by reading an incomplete XML file), are not
     * written and are hence null also when reading again the XML. The Object of
     * the given value needs to be of a specific type depending on the data type
     * of the field:
     * <ul>
     * <li>for BOOLEAN: Boolean</li>
     * <li>for INTEGER: Long</li>
     * <li>for FLOAT: Double</li>
     * <li>for STRING: String</li>
     * <li>for DATE: Date</li>
     * <li>for URI: URI</li>
     * </ul>
     *
     * @param columnName the name of the column
     * @param rowIndex the index of the row
     * @param value the new value to set for the given column and row index
     * @throws IllegalArgumentException if the column does not exists in this
     * WJPSubtable or if the value Object does not match the data type of the
     * column
     */
    public void setValue(String columnName, int rowIndex, Object value) {
        ArgChecks.notNull(columnName, "columnName");

        // set value
        if (!columns.containsKey(columnName)) {
            String msg = "unknown column '%s'";
            msg = String.format(msg, columnName);
            throw new IllegalArgumentException(msg);
        }
        WJPContainer.checkValue(value, columns.get(columnName));
        // The column is checked first, so an unknown column or wrong value class leaves the row
        // unchanged. A bad rowIndex throws only after the value check.
        rows.get(rowIndex).put(columnName, value);
    }

    /**
     * Sets the values for the row with the given index. The number of values
     * must match the number of columns. Additionally, each value needs to match
     * the data type of its corresponding column.
     *
     * @param rowIndex the index of the row
     * @param values the values for the row with the given index
     * @throws IllegalArgumentException if the number of values differs or the
     * data type of a value differs
     */
    public void setValues(int rowIndex, Object... values) {
        // Passing no varargs gives an empty array, which is accepted only when there are no
        // columns.
        ArgChecks.notNull(values, "values");

        // check the number of values
        if (values.length != columns.size()) {
            throw new IllegalArgumentException("number of provided values does not match number of columns");
        }

        // set values
        int i = 0;
        // values[i] goes to the i-th column in insertion order. For example, with columns (a, b),
        // setValues(0, x, y) sets a to x and b to y. A bad value stops partway, and the earlier
        // columns stay set.
        for (String columnName : columns.keySet()) {
            setValue(columnName, rowIndex, values[i++]);
        }
    }
}
