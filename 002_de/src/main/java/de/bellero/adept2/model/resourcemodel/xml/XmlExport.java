/*
 * Builds W3C DOM documents in the resource model namespace from resources and identified UDT
 * values, and edits such documents in place. createDocument creates a rootResource root, adds each
 * top-level resource as a full subtree, and then adds each UDT value. Resources are written
 * recursively with their sub-resources and attributes, and each attribute subtype goes to its own
 * marshalling helper. UDT values are stored as udtValue children of the root, after the resources;
 * a user-defined value inside such a document is written there once and referred to by id. The
 * transaction UUID is written as the version attribute of resources and UDT values.
 */
package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.ResModelTools;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.TimedProcessTrigger;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.Collection;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for resource export
 */
public class XmlExport {

  public XmlExport() {}



  /**
   * Creates a new XML resource model document.
   * 
   * @param resources
   *          the resources (top level)
   * @param udts
   *          the identified UDTs
   * @return the created document
   */
  public Document createDocument(Collection<Resource> resources, Collection<IdentifiedUdtValue> udts) {
    Document ret = XMLHelperTools.createDocument();
    // The root is namespaced, but the xsi prefix is declared by hand with setAttribute so the
    // schemaLocation attribute below serialises with a bound prefix.
    Element root = ret.createElementNS("http://bellero.com/model/resourcemodel", "rootResource");
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    // schemaLocation pairs the resource model namespace with resource.xsd, separated by a space as
    // the XML Schema instance format requires.
    root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation",
        "http://bellero.com/model/resourcemodel resource.xsd");
    ret.appendChild(root);
    // A null collection adds nothing. Every resource gets the same constant version UUID, built
    // from two zero halves, and carries its whole subtree.
    if (null != resources) {
      for (Resource res : resources)
        addResource(root, res, new UUID(0, 0));
    }
    // UDT values are added after the resources so they follow them under the root. addOrUpdateUdt
    // matches on id, so two entries with the same id leave one udtValue element holding the later
    // one.
    if (null != udts) {
      for (IdentifiedUdtValue udt : udts)
        addOrUpdateUdt(root, udt, new UUID(0, 0));
    }
    return ret;
  }

  /**
   * adds node and children
   * 
   * @param res
   *          start node
   * @param parent
   *          parent node
   * @param transaction
   *          used to identify changes in underlying data
   * @return result node (for re-use)
   */
  public Node addResource(Node parent, Resource res, UUID transaction) {
    // The parent is returned, not the new resource element.
    Node ret = parent;
    // includeSubRes is true, so the complete sub-resource tree is built before it is inserted.
    Node newNode = marshalResource(parent.getOwnerDocument(), "resource", transaction, res, true);
    // search position to insert resource in order name | description | resources
    Element child = XMLHelperTools.getElement(ret.getFirstChild());
    // Skipping name, description and earlier resource elements puts the new resource after its
    // sibling resources but before the first attribute or udtValue. If nothing follows, it is
    // appended.
    while (null != child &&
        XMLHelperTools.hasTagName(child, "name", "description", "resource"))
      child = XMLHelperTools.nextElement(child);
    if (null != child)
      ret.insertBefore(newNode, child);
    else
      ret.appendChild(newNode);
    return ret;
  }

  /**
   * updates node attributes
   */
  public Element updateResourceAttributes(Element ret, Resource res, UUID transaction) {
    // Marshals a header-only copy without sub-resources into the same document, so its description
    // and attribute nodes can be moved into ret. Existing sub-resource elements of ret are kept.
    Element node = marshalResource(ret.getOwnerDocument(), "resource", transaction, res, false);
    ret.setAttribute("version", node.getAttribute("version"));
    Node newDescription = XMLHelperTools.nextElement(node.getFirstChild(), "description");
    Node child = ret.getFirstChild(), next;
    // Walks the leading header children, stopping at the first resource or attribute element. Only
    // description is synchronised here; the existing name element is kept.
    while (null != child && !XMLHelperTools.hasTagName(child, "resource", "attribute")) {
      next = child.getNextSibling();
      // If the new data has no description, the old element is removed. Otherwise its text is
      // copied over and newDescription is cleared so it is not inserted a second time below.
      if (XMLHelperTools.hasTagName(child, "description"))
          if (null == newDescription)
            ret.removeChild(child);
          else {
          child.setTextContent(newDescription.getTextContent());
          newDescription = null;
            }
      child = next;
    }
    // insert new description?
    if(null != newDescription) {
      // If no description existed, the new one is moved from the temporary node to just before the
      // first resource or attribute, or to the end if there is none.
      if(null == child)
        ret.appendChild(newDescription);
      else
        ret.insertBefore(newDescription, child);
        newDescription = null;
      }
    // remove current attributes
    while(null != child) {
      next = child.getNextSibling();
      if(XMLHelperTools.hasTagName(child, "attribute"))
        ret.removeChild(child);
      child = next;
    }

    // append the new attributes
    child = node.getFirstChild();
    // The next sibling is read before appendChild, because appending moves the node out of the
    // temporary element and cuts its sibling link. The attributes end up after the sub-resources,
    // in the same order marshalResource uses.
    while(null != child) {
      next = child.getNextSibling();
      if(XMLHelperTools.hasTagName(child, "attribute"))
        ret.appendChild(child);
      child = next;
    }
    return ret;
  }

  /**
   * adds or updates a UDT value
   * 
   * @param rootResource
   *          root node. If there is already a UDT value with the same id, it is replaced otherwise it is added.
   *          The replacement/add is done to the end, position is not considered.
   * @param udt
   *          the UDT value
   * @param transaction
   *          used to identify changes in underlying data
   * @return result node (for re-use)
   */
  public Node addOrUpdateUdt(Element rootResource, IdentifiedUdtValue udt, UUID transaction) {
    // The root is returned, not the udtValue element.
    Node ret = rootResource;
    addOrUpdateUdtInternal(rootResource, udt, transaction);
    return ret;
  }

  /**
   * Returns the udtValue element that was written, either replacing an existing one or appended to
   * the root.
   */
  private Element addOrUpdateUdtInternal(Element rootResource, IdentifiedUdtValue udt, UUID transaction) {
    // skip the resources, UDT values follow them
    Element child = XMLHelperTools.getElement(rootResource.getFirstChild());
    while (XMLHelperTools.hasTagName(child, "resource"))
      child = XMLHelperTools.nextElement(child);
    Element ret = null;
    // Compares the id attribute of every element after the resources. The first match is replaced
    // in place, keeping its position.
    while (null != child) {
      if (udt.getId().equals(child.getAttribute("id"))) {
        ret = marshalUdt(rootResource.getOwnerDocument(), "udtValue", transaction, udt);
        child.getParentNode().replaceChild(ret, child);
        // exit, we do not expect the same id twice
        child = null;
      } else
        child = XMLHelperTools.nextElement(child);
    }
    // No element had the id, so the value is appended as the last child of the root.
    if (null == ret) {
      ret = marshalUdt(rootResource.getOwnerDocument(), "udtValue", transaction, udt);
      rootResource.appendChild(ret);
    }
    return ret;
  }



  /**
   * Returns the parent so the caller can keep editing from there. node must have a parent.
   */
  public Node removeNode(Node node) {
    Node ret = node.getParentNode();
    ret.removeChild(node);
    return ret;
  }

  /**
   * Writes the element in the order id, version, name, optional description, sub-resources and
   * then attributes. addResource and updateResourceAttributes rely on this order when they look
   * for insert positions.
   */
  protected Element marshalResource(Document doc, String name, UUID transaction, Resource res, boolean includeSubRes) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    ret.setAttribute("id", res.getId());
    ret.setAttribute("version", transaction.toString());
    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "name");
    child.setTextContent(res.getName());
    ret.appendChild(child);
    if (null != res.getDescription()) {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "description");
      child.setTextContent(res.getDescription());
      ret.appendChild(child);
    }
    if (includeSubRes) {
      for (Resource subRes : res.getSubresources().values()) {
        // Recursion passes includeSubRes on, so the whole subtree shares one transaction version.
        ret.appendChild(marshalResource(doc, "resource", transaction, subRes, includeSubRes));
      }
    }
    for (Attribute attr : res.getAttributes().values()) {
      ret.appendChild(marshalAttribute(doc, "attribute", transaction, attr));
    }
    return ret;
  }

  /**
   * Marshals values directly without requiring a surrounding document with resources (e.g. for UDT entries a udtName is set).
   * 
   * @param name
   *          the name of the created element
   * @param transaction
   *          the transaction the export is part of
   * @param v
   *          the value to marshal
   * @return the created element
   */
  public Element marshalValue(String name, UUID transaction, Value v) {
    // The element is built in a separate, freshly created document rather than a resource
    // document. A UDT value therefore cannot be referenced by id there and is written in full.
    return marshalValue(XMLHelperTools.createDocument(), name, transaction, v);
  }

  private Element marshalValue(Document doc, String name, UUID transaction, Value value) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    // isNull only marks the value; the typed child below is still written with whatever the getter
    // returns.
    if (value.isNull())
      ret.setAttribute("isNull", Boolean.TRUE.toString());
    switch (value.getType()) {
    case INTEGER: {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "integer");
      child.setTextContent(Long.toString(value.getInteger()));
      ret.appendChild(child);
      break;
    }
    case FLOAT: {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "float");
      // Double.toString switches to exponent form for large or small values, for example 1.0E10.
      child.setTextContent(Double.toString(value.getFloat()));
      ret.appendChild(child);
      break;
    }
    case STRING: {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "string");
      child.setTextContent(value.getString());
      ret.appendChild(child);
      break;
    }
    case BOOLEAN: {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "boolean");
      child.setTextContent(Boolean.toString(value.getBoolean()));
      ret.appendChild(child);
      break;
    }
    case DATE: {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "date");
      child.setTextContent(ResModelTools.dateTimeToString(value.getDate()));
      ret.appendChild(child);
      break;
    }
    case URI: {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "uri");
      // toASCIIString percent-encodes non-ASCII characters as UTF-8, so "ü" becomes "%C3%BC".
      child.setTextContent(value.getUri().toASCIIString());
      ret.appendChild(child);
      break;
    }
    case USERDEFINED: {
      IdentifiedUdtValue udt = value.getUdt();
      Element child;
      // Inside a resource document, the UDT is stored once under the root and only its id is
      // written here as a udt reference. The element returned by addOrUpdateUdtInternal is then
      // replaced, because only the reference is needed at this spot. A value that holds only a
      // reference (no UDT value) is written as that udt reference, which XmlImport reads back.
      if (null == udt && null != value.getUdtRef().getFirst()) {
        child = doc.createElementNS("http://bellero.com/model/resourcemodel", "udt");
        child.setTextContent(value.getUdtRef().getFirst());
      } else if (XMLHelperTools.hasTagName(doc.getDocumentElement(), new String[] { "rootResource" })) {
        // addOrUpdateUdtInternal stores or replaces the full udtValue under the root, and its id
        // is read from udt again just below.
        child = addOrUpdateUdtInternal(doc.getDocumentElement(), udt, transaction);
        child = doc.createElementNS("http://bellero.com/model/resourcemodel", "udt");
        child.setTextContent(udt.getId());
      } else {
        // A null transaction is passed, so marshalUdt writes no version attribute for this
        // embedded UDT value.
        child = marshalUdt(doc, "udtValue", null, udt);
      }
      ret.appendChild(child);
      break;
    }
    // Any other type gives an element with no typed child, holding at most the isNull attribute.
    default:
    }
    return ret;
  }

  /**
   * An inline UDT value has no id or version, only udtName and the serialised value array. It is
   * used for POI values, which are not shared through the root.
   */
  private Element marshalInlineUdt(Document doc, String name, UDTValue udt) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    ret.setAttribute("udtName", udt.getUserDefinedType());
    ret.setTextContent(de.bellero.adept2.util.ConfigurationTools.toString(udt.getValueAsArray()));
    return ret;
  }

  /**
   * Writes id, udtName and the serialised value array as text. version is set only when a
   * transaction is given.
   */
  private Element marshalUdt(Document doc, String name, UUID transaction, IdentifiedUdtValue udt) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    ret.setAttribute("id", udt.getId());
    if (null != transaction)
      ret.setAttribute("version", transaction.toString());
    ret.setAttribute("udtName", udt.getUserDefinedType());
    ret.setTextContent(de.bellero.adept2.util.ConfigurationTools.toString(udt.getValueAsArray()));
    return ret;
  }

  /**
   * Writes name and an optional description, then the content of the first matching attribute
   * subtype. An attribute matching none of them gets only name and description.
   */
  protected Element marshalAttribute(Document doc, String name, UUID transaction, Attribute attr) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "name");
    child.setTextContent(attr.getName());
    ret.appendChild(child);
    if (null != attr.getDescription()) {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "description");
      child.setTextContent(attr.getDescription());
      ret.appendChild(child);
    }
    if (attr instanceof ValueAttribute) {
      child = marshalValue(doc, "value", transaction, ((ValueAttribute) attr).getValue());
      ret.appendChild(child);
    } else if (attr instanceof PoiAttribute) {
      child = marshalPoi(doc, "poi", ((PoiAttribute) attr).getPoi());
      ret.appendChild(child);
    } else if (attr instanceof SensorAttribute) {
      child = marshalSensor(doc, "sensor", transaction, ((SensorAttribute) attr).getSensor());
      ret.appendChild(child);
    } else if (attr instanceof TimeTriggerAttribute) {
      TimeTrigger timeTrigger = ((TimeTriggerAttribute) attr).getTimeTrigger();
      child = marshalTimeTrigger(doc, "timeTrigger", timeTrigger);
      ret.appendChild(child);
      // A timed process trigger is written as two siblings: the timeTrigger element with the
      // timing, then a processTrigger element with rules and process.
      if (timeTrigger instanceof TimedProcessTrigger) {
        child = marshalProcessTrigger(doc, "processTrigger", (TimedProcessTrigger) timeTrigger);
        ret.appendChild(child);
      }
    } else if (attr instanceof ResourceRefAttribute) {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "resourceRef");
      child.setTextContent(((ResourceRefAttribute) attr).getResourceRef());
      ret.appendChild(child);
    } else if (attr instanceof ProcessStartRefAttribute) {
      child = marshalProcessStartRef(doc, "process", ((ProcessStartRefAttribute) attr).getProcessReference());
      ret.appendChild(child);
    } else if (attr instanceof AttributeList) {
      // List entries go back through marshalAttribute, so lists can nest to any depth.
      child = marshalListAttribute(doc, "listAttribute", transaction, (AttributeList<?>) attr);
      ret.appendChild(child);
    }
    return ret;
  }

  private Element marshalPoi(Document doc, String name, Poi p) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    Element child = marshalInlineUdt(doc, "value", p.getValue());
    ret.appendChild(child);
    return ret;
  }

  /**
   * broker, topic and format are always written. format carries the sensor data type enum name as
   * its datatype attribute. value and processTrigger are written only when present.
   */
  private Element marshalSensor(Document doc, String name, UUID transaction, Sensor s) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "broker");
    child.setTextContent(s.getBroker().toASCIIString());
    ret.appendChild(child);
    child = doc.createElementNS("http://bellero.com/model/resourcemodel", "topic");
    child.setTextContent(s.getTopic());
    ret.appendChild(child);
    child = doc.createElementNS("http://bellero.com/model/resourcemodel", "format");
    child.setAttribute("datatype", s.getDataType().name());
    child.setTextContent(s.getFormat());
    ret.appendChild(child);
    if (null != s.getValue()) {
      child = marshalValue(doc, "value", transaction, s.getValue());
      ret.appendChild(child);
    }
    if (null != s.getProcessTrigger()) {
      child = marshalProcessTrigger(doc, "processTrigger", s.getProcessTrigger());
      ret.appendChild(child);
    }
    return ret;
  }

  private Element marshalTimeTrigger(Document doc, String name, TimeTrigger tt) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "dateTime");
    child.setTextContent(ResModelTools.dateTimeToString(tt.getDate()));
    ret.appendChild(child);
    // period and relPrevStart are written only together, and only when the trigger has a period. A
    // trigger without one has only dateTime.
    if (null != tt.getPeriod()) {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "period");
      child.setTextContent(ResModelTools.timeAmountToString(tt.getPeriod()));
      ret.appendChild(child);
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "relPrevStart");
      child.setTextContent(Boolean.toString(tt.relativeToPreviousStart()));
      ret.appendChild(child);
    }
    return ret;
  }

  /**
   * onRule is always written and offRule only when set. The same trigger object is then passed as
   * the process start reference, giving a nested process element.
   */
  private Element marshalProcessTrigger(Document doc, String name, ProcessTrigger pt) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "onRule");
    child.setTextContent(pt.getOnRule());
    ret.appendChild(child);
    if (null != pt.getOffRule()) {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "offRule");
      child.setTextContent(pt.getOffRule());
      ret.appendChild(child);
    }
    child = marshalProcessStartRef(doc, "process", pt);
    ret.appendChild(child);
    return ret;
  }

  /**
   * The template reference goes in a nested process element. An instances element is always added,
   * even when no instances have been started, with one instance child per UUID.
   */
  private Element marshalProcessStartRef(Document doc, String name, ProcessStartRef psr) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    Element child = marshalProcessTemplateRef(doc, "process", psr.getTemplate());
    ret.appendChild(child);
    Element instances = doc.createElementNS("http://bellero.com/model/resourcemodel", "instances");
    for (UUID inst : psr.getStartedInstances()) {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "instance");
      child.setTextContent(inst.toString());
      instances.appendChild(child);
    }
    ret.appendChild(instances);
    return ret;
  }

  private Element marshalProcessTemplateRef(Document doc, String name, ProcessTemplateRef ptr) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    // Only the two known template reference kinds write content. A process type reference writes
    // type and an optional version, a direct reference writes templateId, and any other kind gives
    // an empty element.
    if (ptr instanceof ProcessTemplateRef.TemplFromProcessType) {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "type");
      child.setTextContent(((ProcessTemplateRef.TemplFromProcessType) ptr).getType());
      ret.appendChild(child);
      if (null != ((ProcessTemplateRef.TemplFromProcessType) ptr).getVersion()) {
        child = doc.createElementNS("http://bellero.com/model/resourcemodel", "version");
        child.setTextContent(((ProcessTemplateRef.TemplFromProcessType) ptr).getVersion());
        ret.appendChild(child);
      }
    } else if (ptr instanceof ProcessTemplateRef.DirectTemplate) {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "templateId");
      child.setTextContent(((ProcessTemplateRef.DirectTemplate) ptr).getTemplateId().toString());
      ret.appendChild(child);
    }
    return ret;
  }

  protected Element marshalListAttribute(Document doc, String name, UUID transaction, AttributeList<?> list) {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    // The inheritance mode is written by its enum constant name.
    ret.setAttribute("inherit", list.getInheritance().name());
    for (Attribute attr : list.getAttributes()) {
      Element child = marshalAttribute(doc, "attribute", transaction, attr);
      ret.appendChild(child);
    }
    return ret;
  }
}
