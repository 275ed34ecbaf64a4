package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.util.function.Function;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;

/**
 * {@link de.bellero.adept2.model.resourcemodel.Resource} import for Saxon nodes
 */
public class SaxonImport extends XmlImport<XdmNode> {

	/**
	 * Creates a new {@link SaxonImport} instance
	 *
	 * @param rmf
	 *          {@link ResourceModelFactory} to construct the objects
	 */
	public SaxonImport(ResourceModelFactory rmf) {
		super(rmf);
	}

	/**
	 * Creates a new {@link XmlImport} instance with a specific callback while updating sensors. May be used by
	 * dependency detectors to infer dependent attributes
	 *
	 * @param rmf
	 *          {@link ResourceModelFactory} to construct the objects
	 * @param sensorUpdateCallback
	 *          function to apply all sensor dependencies on {@link SensorBuilder}s
	 */
	public SaxonImport(ResourceModelFactory rmf, Function<SensorBuilder, SensorBuilder> sensorUpdateCallback) {
		super(rmf, sensorUpdateCallback);
	}

	@Override
	protected boolean hasLocalName(XdmNode n, String... localNames) {
		boolean ret = false;
		if (null != n) {
			QName nodeName = n.getNodeName();
			for (String localName : localNames) {
				// The namespace is ignored; any one of the given local names is enough for a
				// match.
				ret |= nodeName.getLocalName().equals(localName);
			}
		}
		return ret;
	}

	@Override
	protected boolean hasAttribute(XdmNode n, String localName) {
		boolean ret = false;
		if (null != n) {
			ret = null != n.attribute(localName);
		}
		return ret;
	}

	@Override
	protected XdmNode getFirstChild(XdmNode n) {
		// Skips text, comment and other non-element nodes on the axis; null when no element
		// follows.
		return getElement(n, Axis.CHILD);
	}

	@Override
	protected XdmNode getNextSibling(XdmNode n) {
		return getElement(n, Axis.FOLLOWING_SIBLING);
	}

	protected XdmNode getElement(XdmNode n, Axis axis) {
		XdmNode ret = null;

		XdmSequenceIterator<XdmNode> iterator = n.axisIterator(axis);
		while (iterator.hasNext()) {
			XdmNode curr = iterator.next();
			if (XdmNodeKind.ELEMENT == curr.getNodeKind()) {
				ret = curr;
				break;
			}
		}

		return ret;
	}

	@Override
	protected String getAttribute(XdmNode n, String localName) {
		return n.attribute(localName);
	}

	@Override
	protected String getTextContent(XdmNode n) {
		return n.getStringValue();
	}

	@Override
	protected XdmNode getUdtValue(XdmNode n) {
		XdmNode ret = null;

		String idRef = n.getStringValue();
		// Unlike the DOM import, this searches the children of the root element by namespace,
		// whatever the root element's name.
		XdmNode root = n.getRoot();
		if (XdmNodeKind.DOCUMENT == root.getNodeKind()) {
			root = getElement(root, Axis.CHILD);
		}
		for (XdmNode curr : root.children("http://bellero.com/model/resourcemodel", "udtValue")) {
			if (idRef.equals(getAttribute(curr, "id"))) {
				ret = curr;
				break;
			}
		}

		return ret;
	}

	/**
	 * Retrieves node with the given name from the tree starting with the given node
	 *
	 * @param name
	 *          name of the node to retrieve
	 * @param node
	 *          node which is to be searched (upward)
	 *
	 * @return matching {@link XdmNode} or <code>null</code> if none was found
	 */
	public static XdmNode getNodeUpward(QName name, XdmNode node) {
		ArgChecks.notNull(name, "name");
		ArgChecks.notNull(node, "node");

		XdmNode ret = node;

		// The node itself is checked first, then each ancestor; null once the root has been passed
		// without a match.
		while (null != ret && !name.equals(ret.getNodeName())) {
			ret = ret.getParent();
		}

		return ret;
	}

}
