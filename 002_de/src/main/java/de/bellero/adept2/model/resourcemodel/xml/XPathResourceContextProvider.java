/*
 * Supplies context variables to XPath expressions evaluated on a node inside a resource model
 * instance. The constructor walks up from the node to find the enclosing resource and attribute
 * elements. getVariables declares only the variables whose source element was found, and
 * getVariableValue reads each value from those elements on request. The sensor field is filled by
 * getVariables, so getVariables must run before sensor.value is requested.
 */
package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.common.xml.XPathVariableProvider;
import de.bellero.adept2.util.types.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * Defines the variables available to XPath expressions. Subclasses may provide additional values.
 */
public class XPathResourceContextProvider extends XPathVariableProvider {

	/**
	 * Variables are declared in the resource model namespace but looked up by these local names
	 * alone.
	 */
	public final static String VARIABLE_RESOURCE_ID = "resource.id";
	public final static String VARIABLE_RESOURCE_NAME = "resource.name";
	public final static String VARIABLE_RESOURCE_PATH = "resource.path";

	public final static String VARIABLE_ATTRIBUTE_NAME = "attribute.name";
	public final static String VARIABLE_ATTRIBUTE_PATH = "attribute.path";

	public final static String VARIABLE_SENSOR_VALUE = "sensor.value";

	protected final XdmNode resource;
	protected final XdmNode attribute;
	/**
	 * Not final because getVariables sets it to the attribute's first sensor child.
	 */
	protected XdmNode sensor;

	/**
	 * Creates a new {@link XPathResourceContextProvider}
	 *
	 * @param node
	 *          a {@link XdmNode} related to an instance of a resource model. Must be contained by a resource instance
	 */
	public XPathResourceContextProvider(XdmNode node) {
		Pair<XdmNode, XdmNode> pair = getParents(node);
		this.resource = pair.getFirst();
		this.attribute = pair.getSecond();
	}

	/**
	 * Retrieves the parent resource and attribute of the given node
	 *
	 * @param node
	 *          initial node to start the search from
	 *
	 * @return pair containing the parent resource instance (first) and (if it is an attribute) parent attribute instance
	 *         (second). An entry is <code>null</code> if the corresponding parent was not found
	 */
	protected Pair<XdmNode, XdmNode> getParents(XdmNode node) {
		XdmNode resourceNode = null;
		XdmNode attributeNode = null;

		QName resName = new QName("http://bellero.com/model/resourcemodel", "resource");
		QName attrName = new QName("http://bellero.com/model/resourcemodel", "attribute");

		// The loop stops at the first resource element on the way up and records only the nearest
		// attribute below it. Starting at a name element inside an attribute inside a resource
		// yields that attribute and that resource. Starting at the resource itself yields no
		// attribute. An entry stays null if the walk reaches the top without finding it.
		while (null != node && null == resourceNode) {
			if (resName.equals(node.getNodeName())) {
				resourceNode = node;
			} else if (null == attributeNode && attrName.equals(node.getNodeName())) {
				attributeNode = node;
			}
			node = node.getParent();
		}

		return new Pair<XdmNode, XdmNode>(resourceNode, attributeNode);
	}

	@Override
	protected Map<QName, Pair<ItemType, OccurrenceIndicator>> getVariables() {
		Map<QName, Pair<ItemType, OccurrenceIndicator>> ret = new HashMap<>(5);

		// Without a resource no variables are declared at all. Attribute variables also need an
		// attribute, and sensor.value further needs a sensor child, so at most six entries are
		// returned.
		if (null != resource) {
			ret.put(new QName("http://bellero.com/model/resourcemodel", VARIABLE_RESOURCE_ID),
					new Pair<ItemType, OccurrenceIndicator>(ItemType.STRING, OccurrenceIndicator.ONE));
			ret.put(new QName("http://bellero.com/model/resourcemodel", VARIABLE_RESOURCE_NAME),
					new Pair<ItemType, OccurrenceIndicator>(ItemType.STRING, OccurrenceIndicator.ONE));
			ret.put(new QName("http://bellero.com/model/resourcemodel", VARIABLE_RESOURCE_PATH),
					new Pair<ItemType, OccurrenceIndicator>(ItemType.STRING, OccurrenceIndicator.ONE));

			if (null != attribute) {
				ret.put(new QName("http://bellero.com/model/resourcemodel", VARIABLE_ATTRIBUTE_NAME),
						new Pair<ItemType, OccurrenceIndicator>(ItemType.STRING, OccurrenceIndicator.ONE));
				ret.put(new QName("http://bellero.com/model/resourcemodel", VARIABLE_ATTRIBUTE_PATH),
						new Pair<ItemType, OccurrenceIndicator>(ItemType.STRING, OccurrenceIndicator.ONE));

				Iterator<XdmNode> sensIt = attribute.children("http://bellero.com/model/resourcemodel", "sensor").iterator();
				// Only the first sensor child is used; any further sensors of the attribute are
				// ignored.
				if (sensIt.hasNext()) {
					sensor = sensIt.next();
					ret.put(new QName("http://bellero.com/model/resourcemodel", VARIABLE_SENSOR_VALUE),
							new Pair<ItemType, OccurrenceIndicator>(ItemType.ANY_NODE, OccurrenceIndicator.ONE));
				}
			}

		}

		return ret;
	}

	@Override
	protected XdmValue getVariableValue(QName variable) {
		XdmValue value;
		// Matching uses the local name only, so a variable with the same local name in another
		// namespace gets the same value.
		if (VARIABLE_RESOURCE_ID.equals(variable.getLocalName())) {
			value = new XdmAtomicValue(resource.attribute("id"));
		} else if (VARIABLE_RESOURCE_NAME.equals(variable.getLocalName())) {
			// Uses the first name child, which must exist because the iterator's next is called
			// without a check.
			XdmNode nameNode = resource.children("http://bellero.com/model/resourcemodel", "name").iterator().next();
			value = new XdmAtomicValue(nameNode.getStringValue());
		} else if (VARIABLE_RESOURCE_PATH.equals(variable.getLocalName())) {
			value = new XdmAtomicValue(XmlHelper.getXPathToRootName(resource));
		} else if (VARIABLE_ATTRIBUTE_NAME.equals(variable.getLocalName())) {
			XdmNode nameNode = attribute.children("http://bellero.com/model/resourcemodel", "name").iterator().next();
			value = new XdmAtomicValue(nameNode.getStringValue());
		} else if (VARIABLE_ATTRIBUTE_PATH.equals(variable.getLocalName())) {
			value = new XdmAtomicValue(XmlHelper.getXPathToRootName(attribute));
		} else if (VARIABLE_SENSOR_VALUE.equals(variable.getLocalName())) {
			// The variable is bound to the value element node itself, not to its text, which
			// matches the ANY_NODE type declared for it.
			XdmNode valueNode = sensor.children("http://bellero.com/model/resourcemodel", "value").iterator().next();
			value = valueNode;
		} else {
			// Names not handled above resolve to the empty sequence instead of raising an error.
			value = XdmEmptySequence.getInstance();
		}

		return value;
	}

}
