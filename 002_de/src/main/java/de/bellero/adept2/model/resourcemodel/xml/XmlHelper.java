package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper methods for resource model XML documents.
 */
public class XmlHelper {

  /**
   * Creates an xpath from the root to the {@link XdmNode} (/rootResource/resource[@id = '...']/....)
   * 
   * @param node
   *          the node to create the xpath for
   * @return the xpath
   */
  public static String getXPathToRootId(XdmNode node) {
    // Produces steps like /rootResource/resource[@id = 'r1']/attribute. A step without an id gets
    // no predicate.
    List<Pair<String, String>> list = getPathToRoot(node, n -> n.attribute("id"));
    StringBuilder path = new StringBuilder();
    for (Pair<String, String> pair : list) {
      path.append('/').append(pair.getFirst());
      if (StringTools.hasValue(pair.getSecond())) {
        // The value is inserted between single quotes with no escaping, so a value containing a
        // quote yields a broken xpath.
        path.append("[@id = '").append(pair.getSecond()).append("']");
      }
    }
    return path.toString();
  }

  /**
   * Creates an xpath from the root to the {@link XdmNode} (/rootResource/resource[name/text() = '...']/....)
   * 
   * @param node
   *          the node to create the xpath for
   * @return the xpath
   */
  public static String getXPathToRootName(XdmNode node) {
    // Each step's key is the string value of its first name child. Elements without a name child
    // give a step without a predicate.
    List<Pair<String, String>> list = getPathToRoot(node, n -> {
      String ret = null;
      Iterator<XdmNode> children = n.children("name").iterator();
      if (children.hasNext()) {
        ret = children.next().getStringValue();
      }
      return ret;
    });
    StringBuilder path = new StringBuilder();
    for (Pair<String, String> pair : list) {
      path.append('/').append(pair.getFirst());
      if (StringTools.hasValue(pair.getSecond())) {
        path.append("[name/text() = ").append(toXPathLiteral(pair.getSecond())).append(']');
      }
    }
    return path.toString();
  }

  /**
   * Produces a list which starts at the root and ends at the specified XdmNode.
   * 
   * @param node
   *          the node to start from
   * @param nameRetr
   *          a function to defines how to obtain an element's name
   * @return the list of elements
   */
  public static List<Pair<String, String>> getPathToRoot(XdmNode node, Function<XdmNode, String> nameRetr) {
    List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
    // Walks up to the document node and then reverses the list, so the root comes first. For
    // example, root then resource then attribute gives three entries.
    while (null != node) {
      QName nodeName = node.getNodeName();
      // null for #document
      if (null != nodeName)
        ret.add(new Pair<String, String>(nodeName.getLocalName(), nameRetr.apply(node)));
      node = node.getParent();
    }
    Collections.reverse(ret);
    return ret;
  }

  /**
   * Extracts UDT name from UDT reference using the udt id.
   * 
   * @param node
   *          a node of the document containing the UDT values
   * @param id
   *          the id of the UDT value
   * @return the UDT name or null if no UDT value with the id exists
   */
  public static String getUdtNameForId(Node node, String id) {
    String ret = null;
    Document doc = node.getOwnerDocument();
    // Only the direct children of the document element are searched, from the first udtValue
    // onward. Returns null if the root has no element children.
    Element current = XMLHelperTools.getElement(doc.getDocumentElement().getFirstChild());
    if (null != current)
      current = XMLHelperTools.nextElement(current, "udtValue");
    while (null != current) {
      String idAttr = current.getAttribute("id");
      if (id.equals(idAttr)) {
        ret = current.getAttribute("udtName");
        break;
      }
      // Moves on from the next sibling, because nextElement appears to include the node it starts
      // from.
      current = XMLHelperTools.nextElement(current.getNextSibling(), "udtValue");
    }
    return ret;
  }

  private static String toXPathLiteral(String value) {
    if (value.indexOf('\'') < 0)
      return "'" + value + "'";
    if (value.indexOf('"') < 0)
      return "\"" + value + "\"";
    return "concat('" + value.replace("'", "', \"'\", '") + "')";
  }
}
