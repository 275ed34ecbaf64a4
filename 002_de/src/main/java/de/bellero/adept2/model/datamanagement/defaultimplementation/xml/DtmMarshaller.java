/*
 * Turns data containers, indexed access data containers and invalid data container exceptions into
 * DOM elements for serialization. The entry points either create a new Document with its root
 * element or fill an element supplied by the caller. Each marshalling method takes a parent to
 * append to and an nsRoot element, and declares on nsRoot the namespace prefixes (dtm, cmn, bsc)
 * that its child elements use. Container methods walk the container's maps and lists and hand each
 * value to small typed helpers that write text content, while marshalParameterValues picks the
 * helper from each parameter's AdeptDataType. Only memory-based and default indexed containers are
 * handled; other implementations cause a RuntimeException.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractMemoryBasedDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools.NullableStringComparator;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class containing methods which marshal the data types in the de.bellero.adept2.model.datamanagement package
 * into {@link Node}s and {@link Element}s for serialization purposes.
 *
 */
public class DtmMarshaller
{

  /**
   * Constructs a {@link Document} for the provided {@link DataContainer}.
   * 
   * @param session
   *          the current {@link SessionToken}
   * @param container
   *          the {@link DataContainer} to marshal
   * @return the constructed {@link Document}
   */
  public static Document getDocumentForDataContainer(SessionToken session, DataContainer container)
  {
    Document doc = XMLHelperTools.createDocument();
    // The root element is namespaced but has no prefix; the dtm prefix used by its children is
    // declared on it later, because fillDataContainerElement passes it as nsRoot.
    Element dcElement = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dataContainer");
    doc.appendChild(dcElement);
    fillDataContainerElement(session, dcElement, container);
    return doc;
  }

  /**
   * Marshals the provided {@link DataContainer} into the given XML {@link Element}.
   * 
   * @param session
   *          the current {@link SessionToken}
   * @param element
   *          the {@link Element} into which to marshal
   * @param container
   *          the {@link DataContainer} to marshal
   */
  public static void fillDataContainerElement(SessionToken session, Element element, DataContainer container)
  {
    // The same element is passed as both the parent and the namespace root, so the prefix
    // declarations land on the element that receives the content.
    marshalDataContainer(session, container, element, element);
  }

  /**
   * Serializes the provided {@link IndexedAccessDataContainer} into a byte array.
   * 
   * @param dataContainer
   *          the {@link IndexedAccessDataContainer} to serialize
   * @param schema
   *          the {@link Schema} against which to validate the created {@link Document}. If this
   *          parameter is null no validation will be performed.
   * 
   * @return the constructed byte array
   * @throws XMLFormatException
   *           is thrown when the document is not valid with respect to the provided {@link Schema}
   * @throws IOException
   *           is thrown when the document cannot be written into a byte array
   */
  public static byte[] getBytesForIndexedAccessDataContainer(IndexedAccessDataContainer dataContainer, Schema schema) throws XMLFormatException, IOException
  {
    Document doc = XMLHelperTools.createDocument();
    // Unlike the plain data container root, this root carries the dtm prefix itself, so the prefix
    // is declared on it at once rather than left to the marshalling call.
    Element dcElement = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:indexedAccessDataContainer");
    dcElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");
    doc.appendChild(dcElement);
    marshalIndexedAccessDataContainer(dataContainer, dcElement, dcElement);
    // Validation runs only after the whole tree has been built and before serialization. If
    // validation throws, no bytes are produced.
    if(schema != null)
    {
      XMLHelperTools.validateDocument(doc, schema);
    }
    return XMLHelperTools.getByteArrayForDocument(doc);
  }

  /**
   * Marshals the input data of the provided container.
   * 
   * @param idc
   *          the {@link InputDataContainer} to marshal
   * @param parent
   *          the {@link Node} below which the marshalled data shall be appended
   * @param nsRoot
   *          the {@link Element} on which the name space declarations shall be made
   */
  public static void marshalInputDataContainer(InputDataContainer idc, Node parent, Element nsRoot)
  {
    // Only memory-based containers expose the parameter maps read below; any other implementation
    // is rejected with a RuntimeException instead of being partly written.
    if(idc instanceof AbstractMemoryBasedDataContainer)
    {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");
      AbstractMemoryBasedDataContainer adc = (AbstractMemoryBasedDataContainer) idc;
      Map<String, AdeptDataType> inParamTypes = adc.getInputParameterTypes();
      // Only input parameters are written here, and only when at least one input type is declared.
      // An empty or null type map leaves the parent unchanged apart from the namespace
      // declaration.
      if(inParamTypes != null && inParamTypes.size() > 0)
      {
        Element child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "inputParameters");
        // The container's null input parameter names are passed as the null set, so those
        // parameters are written with isNull="true" even if a value is stored for them.
        marshalParameterValues(inParamTypes, adc.getNullInputParameters(), adc.getInputParameterValues(), child, nsRoot);
        parent.appendChild(child);
      }
    }
    else
    {
      throw new RuntimeException("At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!");
    }
  }

  /**
   * Marshals the provided data container.
   * 
   * @param session
   *          the current {@link SessionToken}
   * @param dc
   *          the {@link DataContainer} which shall be marshalled
   * @param parent
   *          the {@link Node} below which the marshalled data shall be appended
   * @param nsRoot
   *          the {@link Element} on which the name space declarations shall be made
   */
  public static void marshalDataContainer(SessionToken session, DataContainer dc, Element parent, Element nsRoot)
  {
    // The type check comes before the instance branch. A non-memory-based InstanceDataContainer is
    // therefore rejected here, with the same message that marshalInstanceDataContainer would give.
    if(!(dc instanceof AbstractMemoryBasedDataContainer))
    {
      throw new RuntimeException("At the moment we could only marshal data " + "containers based on the " + "AbstractMemoryBasedDataContainer!");
    }
    if(dc instanceof InstanceDataContainer)
    {
      // Instance containers get only the parameter and user attribute sections: no xsi:type,
      // read-only flag, IDs or session state.
      marshalInstanceDataContainer((InstanceDataContainer) dc, parent, nsRoot);
    }
    else
    {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");

      // The xsi:type attribute marks the element as the full DataContainer type, and the protected
      // overload then writes the parameter and user attribute sections first.
      parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "dtm:" + "DataContainer");
      marshalInstanceDataContainer((AbstractMemoryBasedDataContainer) dc, parent, nsRoot);

      // The readOnly, instanceID, nodeID and nodeIteration elements are written in this order for
      // every non-instance container. They follow the parameter sections and come before any
      // session state or savepoints.
      Element child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "readOnly");
      marshalBoolean(dc.isReadOnly(), child);
      parent.appendChild(child);

      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "instanceID");
      marshalUUID(dc.getInstanceID(), child);
      parent.appendChild(child);

      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "nodeID");
      marshalInteger(dc.getNodeID(), child);
      parent.appendChild(child);

      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "nodeIteration");
      marshalInteger(dc.getNodeIteration(), child);
      parent.appendChild(child);

      // Passing null as the savepoint name gives the state stored under the container's current
      // session. It is written as currentSessionState only when the call returns a non-null array,
      // while per-savepoint states go into sessionState elements inside each savepoint.
      byte[] sessionState = dc.restoreSessionState(session, null);
      if(sessionState != null)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "currentSessionState");
        marshalByteArray(sessionState, child);
        parent.appendChild(child);
      }

      List<String> savepoints = dc.getSavepoints(session);
      // The savepoints element appears only when the session has at least one savepoint; an empty
      // or null list writes nothing.
      if(savepoints != null && savepoints.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "savepoints");
        marshalSavepoints(session, savepoints, dc, child, nsRoot);
        parent.appendChild(child);
      }
    }
  }

  /**
   * Marshals <code>savepoint</code> elements into the provided parent node.
   * 
   * @param session
   *          the current {@link SessionToken}
   * @param savepoints
   *          the <code>List<String></code> of savepoints to marshal
   * @param dc
   *          the {@link DataContainer} to marshal
   * @param parent
   *          the {@link Node} into which the element or elements shall be marshalled
   * @param rootNs
   *          the root {@link Element} in which namespace definitions shall be defined
   */
  protected static void marshalSavepoints(SessionToken session, List<String> savepoints, DataContainer dc, Element parent, Element rootNs)
  {
    Document doc = parent.getOwnerDocument();
    rootNs.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");
    // Each savepoint becomes one dtm:savepoint element holding a name, optional output parameters
    // and an optional session state, in that order and in the order of the list.
    for(String sp : savepoints)
    {
      Element savepoint = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "savepoint");
      Element child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "name");
      child.setTextContent(sp);
      savepoint.appendChild(child);
      // The type map is shared by all savepoints, while the values differ per savepoint. Because
      // marshalParameterValues iterates the type keys, every typed parameter is written for each
      // savepoint that has values. For example, types {a, b} with savepoint values {a} give a with
      // its value and b with isNull="true".
      Map<String, AdeptDataType> types = dc.getUnsavedTypes();
      Map<String, Serializable> values = dc.getUnsavedValues(sp);
      if(values != null && values.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "outputParameters");
        marshalParameterValues(types, values, child, rootNs);
        savepoint.appendChild(child);
      }

      byte[] sessionState = dc.restoreSessionState(session, sp);
      if(sessionState != null)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "sessionState");
        marshalByteArray(sessionState, child);
        savepoint.appendChild(child);
      }
      parent.appendChild(savepoint);
    }
  }

  /**
   * Writes up to three sections in a fixed order: inputParameters, outputParameters, then
   * userAttributes. Each one appears only when its map is non-null and non-empty. The public
   * InstanceDataContainer overload and marshalDataContainer both rely on this method.
   */
  protected static void marshalInstanceDataContainer(AbstractMemoryBasedDataContainer dc, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();
    // setAttributeNS with the same qualified name replaces the earlier value, so repeating this
    // declaration across nested calls leaves a single xmlns:dtm attribute on nsRoot.
    nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");
    Map<String, AdeptDataType> inParamTypes = dc.getInputParameterTypes();
    Element child; 
    if(inParamTypes != null && inParamTypes.size() > 0)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "inputParameters");
      marshalParameterValues(inParamTypes, dc.getNullInputParameters(), dc.getInputParameterValues(), child, nsRoot);
      parent.appendChild(child);
    }

    Map<String, AdeptDataType> outParamTypes = dc.getOutputParameterTypes();
    if(outParamTypes != null && outParamTypes.size() > 0)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "outputParameters");
      // Ignored output parameters take the place of the null set here, so they are written with
      // isNull="true" whatever value is stored for them.
      marshalParameterValues(outParamTypes, dc.getIgnoredOutputParameters(), dc.getOutputParameterValues(), child, nsRoot);
      parent.appendChild(child);
    }

    Map<String, String> userAttributes = dc.getUserAttributes();
    if(userAttributes != null && userAttributes.size() > 0)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "userAttributes");
      marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }
  }

  /**
   * Marshals <code>InstanceDataContainer</code> elements into the provided parent node.
   * 
   * @param idc
   *          the {@link InstanceDataContainer} to serialize
   * @param parent
   *          the {@link Node} into which the element or elements shall be marshalled
   * @param nsRoot
   *          the {@link Element} in which the namespace definitions shall be declared
   * @throws RuntimeException
   *           will be thrown when the specified type of {@link InstanceDataContainer} does not
   *           support marshalling (e.g. if it does not inherit from
   *           {@link AbstractMemoryBasedDataContainer}).
   */
  public static void marshalInstanceDataContainer(InstanceDataContainer idc, Node parent, Element nsRoot)
  {
    // The cast sends the call to the protected overload with the concrete class. Without it,
    // overload resolution would choose this method again and recurse.
    if(idc instanceof AbstractMemoryBasedDataContainer)
      marshalInstanceDataContainer((AbstractMemoryBasedDataContainer) idc, parent, nsRoot);
    else
      throw new RuntimeException("At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!");
  }

  /**
   * Writes the sections of a DefaultIndexedAccessDataContainer in a fixed order. The indexed,
   * optional indexed, UDT name and mandatory output sections are skipped when empty; the validated
   * flags are written in every case.
   */
  public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent, Element nsRoot)
  {
    if(iadc instanceof DefaultIndexedAccessDataContainer)
    {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");
      DefaultIndexedAccessDataContainer diadc = (DefaultIndexedAccessDataContainer) iadc;
      Element child;
      Set<String> indexedInputParameter = diadc.getIndexedInputParameter();
      if(indexedInputParameter != null && indexedInputParameter.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "indexedInParams");
        // Entries are written in the set's own iteration order, unlike the sorted maps handled by
        // marshalStringMap and marshalParameterValues.
        marshalStringList(indexedInputParameter, child, nsRoot);
        parent.appendChild(child);
      }

      Set<String> optIndexedInputParameter = diadc.getOptionalIndexedInputParameter();
      if(optIndexedInputParameter != null && optIndexedInputParameter.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "optionalIndexedInParams");
        marshalStringList(optIndexedInputParameter, child, nsRoot);
        parent.appendChild(child);
      }

      Map<String, String> outParamUdtNames = diadc.getOutputParameterUdtNames();
      if(outParamUdtNames != null && outParamUdtNames.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "outParamUdtNames");
        marshalStringMap(outParamUdtNames, child, nsRoot);
        parent.appendChild(child);
      }

      Set<String> mandOutputParameter = diadc.getMandatoryOutputParameter();
      if(mandOutputParameter != null && mandOutputParameter.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "mandatoryOutParams");
        marshalStringList(mandOutputParameter, child, nsRoot);
        parent.appendChild(child);
      }

      Map<String, UDTValue> outParamValues = diadc.getOutputParameterValues();
      if(outParamValues != null && outParamValues.size() > 0)
      {
        child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "outputParams");
        // Every value in this map is a UDTValue, so each name is given the USERDEFINED type.
        // marshalParameterValues then writes each one with a udtName attribute and Base64 text.
        Map<String, AdeptDataType> paramTypes = new HashMap<String, ProcessConstants.AdeptDataType>(outParamValues.size());
        for(String paramName : outParamValues.keySet())
        {
          paramTypes.put(paramName, AdeptDataType.USERDEFINED);
        }
        marshalParameterValues(paramTypes, outParamValues, child, nsRoot);
        parent.appendChild(child);
      }

      // The validated element is written even when the array is empty; an array {true, false}
      // becomes two bsc:boolean children in array order.
      boolean[] validated = diadc.getValidated();
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "validated");
      marshalBooleanArray(validated, child, nsRoot);
      parent.appendChild(child);

    }
    else
    {
      throw new RuntimeException("At the moment we could only marshal indexed " + "access data containers based on the " + "DefaultIndexedAccessDataContainer!");
    }
  }

  /**
   * Writes only the exception fields that are set, directly below root, in the order name,
   * instanceID, nodeID, nodeIteration.
   */
  public static void marshalInvalidDataContainerException(InvalidDataContainerException idce, Node root, Element nsRoot)
  {
    Document doc = root.getOwnerDocument();
    nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "dtm", "http://vendor.example/adept2/model/datamanagement");
    Element child;
    if(idce.getInvalidParameterName() != null)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "invalidParameterName");
      child.setTextContent(idce.getInvalidParameterName());
      root.appendChild(child);
    }
    if(idce.getInstanceID() != null)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "instanceID");
      marshalUUID(idce.getInstanceID(), child);
      root.appendChild(child);
    }
    // Integer.MIN_VALUE is treated as "no node given". A node ID or iteration with that value is
    // left out rather than written as -2147483648.
    if(idce.getNodeID() != Integer.MIN_VALUE)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "nodeID");
      marshalInteger(idce.getNodeID(), child);
      root.appendChild(child);
    }
    if(idce.getNodeIteration() != Integer.MIN_VALUE)
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/datamanagement", "dtm:" + "nodeIteration");
      marshalInteger(idce.getNodeIteration(), child);
      root.appendChild(child);
    }
  }

  public static void marshalParameterValues(Map<String, AdeptDataType> types, Map<String, ? extends Serializable> values, Node parent, Element nsRoot)
  {
    marshalParameterValues(types, null, values, parent, nsRoot);
  }

  /**
   * Writes one cmn:parameter element per declared type, carrying unqualified name and type
   * attributes plus either an isNull flag or the value. The types map decides which parameters
   * appear: a value without a declared type is never written.
   */
  public static void marshalParameterValues(Map<String, AdeptDataType> types, Collection<String> nullValues, Map<String, ? extends Serializable> values, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "cmn", "http://vendor.example/adept2/model/common");
    Element child;
    // The TreeSet sorts the names in natural order, so the output order does not depend on the
    // map's iteration order. A null key would make the TreeSet throw a NullPointerException.
    for(String name : new TreeSet<String>(types.keySet()))
    {
      child = doc.createElementNS("http://vendor.example/adept2/model/common", "cmn:" + "parameter");
      child.setAttributeNS(null, "name", name);
      AdeptDataType type = types.get(name);
      child.setAttributeNS(null, "type", type.name());
      // A parameter counts as null if it is in nullValues or has no non-null value. For example,
      // types {a: STRING, b: INTEGER}, nullValues {b} and values {a: "x", b: 5L} give a with text
      // "x" and b with isNull="true".
      if(nullValues != null && nullValues.contains(name) || values.get(name) == null)
      {
        child.setAttributeNS(null, "isNull", Boolean.toString(true));
      }
      else
        switch(type)
        {
          case BOOLEAN:
            marshalBoolean((Boolean) values.get(name), child);
            break;
          case DATE:
            marshalDate((Date) values.get(name), child);
            break;
          case FLOAT:
            marshalDouble((Double) values.get(name), child);
            break;
          case INTEGER:
            marshalLong((Long) values.get(name), child);
            break;
          case STRING:
            child.setTextContent((String) values.get(name));
            break;
          case URI:
            marshalURI((URI) values.get(name), child);
            break;
          case USERDEFINED:
            marshalUDTValue((UDTValue) values.get(name), child, nsRoot);
            break;
          default:
            // Any type not listed above stops marshalling with an IllegalArgumentException.
            // Elements already appended for earlier parameters stay in the parent.
            String msg = String.format("Unsupported data type '%s'!", type);
            throw new IllegalArgumentException(msg);
        }
      parent.appendChild(child);
    }
  }

  private static void marshalUDTValue(UDTValue udt, Element node, Element nsRoot)
  {
    // The type name goes into an attribute and the raw value bytes are Base64-encoded as text, so
    // the value can be read back without knowing its structure.
    node.setAttributeNS(null, "udtName", udt.getUserDefinedType());
    node.setTextContent(Base64.encodeBytes(udt.getValueAsArray()));
  }

  public static void marshalUUID(UUID uuid, Node node)
  {
    // UUID.toString gives the canonical hyphenated hexadecimal form in 8-4-4-4-12 groups.
    node.setTextContent(uuid.toString());
  }

  public static void marshalBoolean(boolean b, Node node)
  {
    // Writes "true" or "false".
    node.setTextContent(Boolean.toString(b));
  }

  public static void marshalBooleanArray(boolean[] bArray, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "bsc", "http://vendor.example/adept2/basic");
    Element child;
    // One bsc:boolean child per array element, keeping the array order.
    for(boolean b : bArray)
    {
      child = doc.createElementNS("http://vendor.example/adept2/basic", "bsc:" + "boolean");
      marshalBoolean(b, child);
      parent.appendChild(child);
    }
  }

  public static void marshalDouble(double d, Node node)
  {
    // Double.toString switches to exponent notation for large or small magnitudes: 1.0 becomes
    // "1.0", but 1.0E7 stays "1.0E7".
    node.setTextContent(Double.toString(d));
  }

  public static void marshalInteger(int i, Node node)
  {
    node.setTextContent(Integer.toString(i));
  }

  public static void marshalLong(long l, Node node)
  {
    node.setTextContent(Long.toString(l));
  }

  public static void marshalStringList(Collection<String> strings, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "bsc", "http://vendor.example/adept2/basic");
    Element child;
    // Each string becomes a bsc:entry with the string as its text.
    for(String string : strings)
    {
      child = doc.createElementNS("http://vendor.example/adept2/basic", "bsc:" + "entry");
      child.setTextContent(string);
      parent.appendChild(child);
    }
  }

  public static void marshalStringMap(Map<String, String> map, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + "bsc", "http://vendor.example/adept2/basic");
    Element child;
    // Keys are sorted with NullableStringComparator instead of natural order, which makes the
    // entry order stable for any given key set.
    TreeSet<String> treeSet = new TreeSet<String>(new NullableStringComparator());
    treeSet.addAll(map.keySet());
    for(String key : treeSet)
    {
      child = doc.createElementNS("http://vendor.example/adept2/basic", "bsc:" + "entry");
      // Each map entry becomes a bsc:entry whose key is an unqualified attribute and whose value
      // is the text content.
      child.setAttributeNS(null, "key", key);
      child.setTextContent(map.get(key));
      parent.appendChild(child);
    }
  }

  public static void marshalURI(URI uri, Node node)
  {
    node.setTextContent(uri.toString());
  }

  public static void marshalByteArray(byte[] bytes, Node node)
  {
    // The bytes are written as Base64 text so that arbitrary binary data can sit in an element.
    node.setTextContent(Base64.encodeBytes(bytes));
  }

  public static void marshalDate(Date date, Node node)
  {
    // The text format of the date is the one produced by ConfigurationTools.toString.
    node.setTextContent(ConfigurationTools.toString(date));
  }

}
