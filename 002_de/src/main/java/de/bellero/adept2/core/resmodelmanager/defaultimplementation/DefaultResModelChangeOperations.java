package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelChangeOperations;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.xml.DomImport;
import de.bellero.adept2.model.resourcemodel.xml.XmlExport;
import de.bellero.adept2.model.resourcemodel.xml.XmlHelper;
import de.bellero.adept2.model.resourcemodel.xml.XmlImport;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.NamespaceLookup;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.namespace.NamespaceContext;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default implementation of the <code>ResModelChangeOperations</code> interface.
 */
public class DefaultResModelChangeOperations extends AbstractSubService<DefaultResModelManager>
		implements ResModelChangeOperations {
	
	/**
	 * Current resource model.
	 */
	protected Document resModel;
	
	/**
	 * Schema for validation.
	 */
	protected final Schema schema;
	
	/**
	 * Import handler for resource model.
	 */
	protected final XmlImport<Element> dImport;
	
	/**
	 * XPathFactory object to create XPath queries for the resource model.
	 */
	protected final XPathFactory xpf;
	
	/**
	 * Namespace context for XPath queries on the resource model.
	 */
	protected NamespaceContext nc;
	
	/**
	 * Export handler for the resource model.
	 */
	protected final XmlExport export;
	
	/**
	 * Factory to create resources.
	 */
	protected final ResourceModelFactory rmf;
	
	/**
	 * Map of running transactions.
	 * The map stores the modified clone of the resource model and the changes applied to it.
	 */
	protected final Map<UUID, Pair<Document, List<ResModelChange>>> transactions;

	/**
	 * <p>
	 * Creates a new DefaultResModelChangeOperations object.
	 * </p>
	 * 
	 * @param rmm
	 *            resource model manager on top of which this service is defined
	 * @param resModel
	 *            current resource model
	 * @param schema
	 *            schema for validation
	 * @param export
	 *            export handler for the resource model
	 * @param rmf
	 *            factory to create resources
	 */
	public DefaultResModelChangeOperations(DefaultResModelManager rmm, Document resModel,
			Schema schema, XmlExport export, ResourceModelFactory rmf) {
		super(rmm);

		this.resModel = resModel;
		this.schema = schema;

		dImport = new DomImport(rmf);

		xpf = XPathFactory.newInstance();
		nc = new NamespaceLookup(resModel);

		this.export = export;
		this.rmf = rmf;

		// A synchronized map is needed because rollback removes entries without holding the map's
		// lock.
		transactions = Collections.synchronizedMap(new HashMap<>());
	}

	/**
	 * Check that the transaction is (still) known.
	 * 
	 * @param transaction
	 *            the transaction to check
	 * @throws IllegalArgumentException
	 *             When the transaction is not (no longer) known.
	 */
	private void checkTransaction(UUID transaction) {
		ArgChecks.notNull(transaction, "transaction");
		if (!transactions.containsKey(transaction)) {
			String msg = "Transaction '%1$s' is unknown. Cannot perform change operation.";
			msg = String.format(msg, transaction);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public UUID startChangeTransaction(SessionToken session) {
		super.sessionActive(session);
		try {
			// Create a new transaction
			UUID ret = UUIDTools.createRandomUUID();
			// Put and later get-then-modify sequences must be atomic together. The map's own
			// synchronisation only covers single calls, hence the explicit lock on the same map.
			synchronized (transactions) {
				transactions.put(ret,
						new Pair<>((Document) resModel.cloneNode(true), new ArrayList<>()));
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void commitChangeTransaction(SessionToken session, UUID transaction)
			throws AbortTransactionException {
		super.sessionActive(session);
		try {
			checkTransaction(transaction);
			try {
				synchronized (transactions) {
					// Changes are replayed on a fresh clone of the current committed model, not on
					// the transaction's working copy. This way they apply on top of any other
					// transaction committed in the meantime, and a conflicting change aborts here.
					Document newResModel = (Document) resModel.cloneNode(true);
					// The transaction is removed before any change is applied, so a failed commit
					// cannot be retried. The caller has to start a new transaction.
					List<ResModelChange> changes = transactions.remove(transaction).getSecond();
					for (ResModelChange resModelChange : changes) {
						// Tries to apply the change. Aborts with message if it encounters a problem
						String msg = resModelChange.apply(newResModel, this).getSecond();
						if (null != msg) {
							throw new AbortTransactionException(session, msg);
						}
					}
					try {
						// Validation comes after all changes because single steps may leave the
						// document temporarily invalid. Only the final result has to match the
						// schema.
						XMLHelperTools.validateDocument(newResModel, schema);
					} catch (XMLFormatException xmlfe) {
						String msg = "The changes of the resource model lead to an invalid XML structure. Refusing to change the model this way. Please adapt the changes.";
						throw new AbortTransactionException(session, msg, xmlfe);
					}

					// Use the new model for further changes and pass it to the service.
					// The new model is only passed on once no (local) exception has been thrown.
					resModel = newResModel;
					// The namespace context is rebuilt because later queries and clones run
					// against the new document.
					nc = new NamespaceLookup(newResModel);
					service.modelChanged(session, newResModel);
				}
			} finally {
				// This second removal covers the path where an exception is thrown before or
				// during the first removal. Removing an absent key does nothing.
				transactions.remove(transaction);
			}

		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void rollbackChangeTransaction(SessionToken session, UUID transaction) {
		super.sessionActive(session);
		try {
			// Rollback neither checks the transaction nor fails for an unknown or null ID.
			// Removing an absent key does nothing.
			transactions.remove(transaction);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource addResourceTo(SessionToken session, UUID transaction, Resource res,
			String parentId) {
		super.sessionActive(session);
		try {
			String resId = res.getId();
			Resource ret = null;

			checkTransaction(transaction);

			synchronized (transactions) {
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				// A null parentId means the resource is added without a parent resource. It is
				// checked against the transaction's working copy, so resources added earlier in
				// the same transaction count.
				if (null != parentId && null == getResourceElementForId(doc, parentId)) {
					String msg = "The (parent) resource with ID '%1$s' is unknown.";
					msg = String.format(msg, parentId);
					throw new IllegalArgumentException(msg);
				}

				if (null != getResourceElementForId(doc, resId)) {
					String msg = "The resource with ID '%1$s' is already known.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}
				
				// The change is applied immediately to the working copy so that later calls in the
				// same transaction see it. It is also recorded for replay at commit.
				ResModelChange rmc = new ResModelChange.AddResource(transaction, rmf.createResource(res), parentId, this::getResourceVersionForId);
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);
				// The parent is re-read after the change so that the returned parent already
				// contains the new child. Without a parent, null is returned.
				if (null != parentId) {
					ret = getResourceForId(doc, parentId, false);
				}
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource updateResourceAttributes(SessionToken session, UUID transaction, Resource res) {
		ArgChecks.notNull(res, "res");
		super.sessionActive(session);
		try {
			Node n = null;

			checkTransaction(transaction);

			String resId = res.getId();
			if (null == resId) {
				String msg = "Need a resource ID for updating an existing resource.";
				throw new IllegalArgumentException(msg);
			}

			synchronized (transactions) {
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				n = getResourceElementForId(doc, resId);
				if (null == n) {
					String msg = "The resource with ID '%1$s' is unknown.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}
				ResModelChange rmc = new ResModelChange.UpdateResource(transaction, rmf.createResource(res), doc, this::getResourceVersionForId);
				// The element returned by apply is used, because the update may replace the node
				// found above.
				n = rmc.apply(doc, this).getFirst();
				changes.getSecond().add(rmc);
			}

			// Unmarshalling happens outside the lock. It reads from the node's own document so
			// that UDT names resolve against the working copy.
			final Document doc = n.getOwnerDocument();
			return dImport.unmarshalResource(XMLHelperTools.getElement(n), false,
					id -> XmlHelper.getUdtNameForId(doc, id));
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource moveResource(SessionToken session, UUID transaction, String resId,
			String newParentId) {
		ArgChecks.notBlank(resId, "resId");
		super.sessionActive(session);
		try {
			Node p = null;

			checkTransaction(transaction);

			synchronized (transactions) {
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				p = getResourceElementForId(doc, resId);
				if (null == p) {
					String msg = "The resource with ID '%1$s' is unknown.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}

				// A parent that is missing or is the rootResource element means the resource is
				// top-level. That is recorded as a null old parent.
				p = p.getParentNode();
				String oldParentId;
				if ((null == p) || XMLHelperTools.hasTagName(p, "rootResource")) {
					oldParentId = null;
				} else {
					oldParentId = dImport
							.unmarshalResource(XMLHelperTools.getElement(p), false,
									id -> XmlHelper.getUdtNameForId(doc, id))
							.getId();
				}
				// Both old and new parent are stored in the change so that commit can check
				// whether the move still fits the committed model.
				ResModelChange rmc = new ResModelChange.MoveResource(transaction, resId, oldParentId, newParentId, doc, this::getResourceVersionForId);
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);

				Resource ret = null;

				if (null != newParentId) {
					ret = getResourceForId(doc, newParentId, false);
				}
				return ret;
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource removeResource(SessionToken session, UUID transaction, String resId) {
		ArgChecks.notBlank(resId, "resId");
		super.sessionActive(session);
		try {
			Node p = null;
			checkTransaction(transaction);

			synchronized (transactions) {
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				p = getResourceElementForId(doc, resId);
				if (null == p) {
					String msg = "The resource with ID '%1$s' is unknown.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}

				// The parent is taken before removal. After apply the element may be detached, and
				// getParentNode would then no longer reach it.
				p = p.getParentNode();
				ResModelChange rmc = new ResModelChange.RemoveResource(transaction, resId, doc, this::getResourceVersionForId);
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);
			}

			Resource ret;
			// A top-level resource yields null. Otherwise the former parent is returned without
			// the removed child.
			if ((null == p) || XMLHelperTools.hasTagName(p, "rootResource")) {
				ret = null;
			} else {
				final Node doc = p.getOwnerDocument();
				ret = dImport.unmarshalResource(XMLHelperTools.getElement(p), false,
						id -> XmlHelper.getUdtNameForId(doc, id));
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean addOrUpdateUdt(SessionToken session, UUID transaction, UDTValue value) {
		super.sessionActive(session);
		try {
			String udtId = null;
			IdentifiedUdtValue iuv;
			if (value instanceof IdentifiedUdtValue) {
				iuv = (IdentifiedUdtValue) value;
				udtId = iuv.getId();
			} else {
				iuv = rmf.createUdtValue(value);
			}
			// A value without an ID is always new. With an ID it counts as new only if the working
			// copy lacks it.
			boolean ret = (null == udtId);

			checkTransaction(transaction);

			synchronized (transactions) {
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				if (!ret) {
					ret = (null == getUdtElementForId(doc, udtId));
				}
				ResModelChange rmc = new ResModelChange.AddUdt(transaction, iuv, doc, this::getUdtVersionForId);
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean removeUdt(SessionToken session, UUID transaction, String udtId) {
		ArgChecks.notNull(udtId, "udtId");
		super.sessionActive(session);
		try {
			checkTransaction(transaction);

			synchronized (transactions) {
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				// Removing an unknown UDT records no change and returns false instead of throwing.
				boolean ret = (null != getUdtElementForId(doc, udtId));
				if (ret) {
					ResModelChange rmc = new ResModelChange.RemoveUdt(transaction, udtId, doc, this::getUdtVersionForId);
					rmc.apply(doc, this);
					changes.getSecond().add(rmc);
				}

				return ret;
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Get the export handler.
	 * 
	 * @return the export handler.
	 */
	protected XmlExport getExport() {
		return export;
	}

	/**
	 * Gets resources from the resource model.
	 * 
	 * @param node
	 *            start node for base for the XPath query.
	 * @param xPath
	 *            the XPath query specifying a set of resources
	 * @param includeSubs
	 *            (T) include submodels of resource models or (F) do not include those submodels into the result
	 * @return collection of {@link Resource}s for the query
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 */
	protected Collection<Resource> getResources(final Node node, final String xPath, final boolean includeSubs) {
		List<Resource> ret = new ArrayList<>();
		try {
			NodeList nodeList = query(node, xPath);

			// UDT names are resolved from the document of the queried node, not from the committed
			// model.
			Function<String, String> udtName = id -> XmlHelper.getUdtNameForId(node, id);
			for (int i = 0; nodeList.getLength() > i; i++) {
				ResourceBuilder current = dImport.unmarshalResource(
						XMLHelperTools.getElement(nodeList.item(i)), includeSubs, udtName);
				ret.add(current);
			}
			// The result is read-only. Callers cannot add to it.
			return Collections.unmodifiableCollection(ret);
		} catch (XPathExpressionException xpee) {
			String msg = "Problems parsing the query '%1$s' or the resource model.";
			msg = String.format(msg, xPath);
			throw new InternalServiceException(msg, xpee);
		}
	}
	
	/**
	 * Gets a resource with the given ID from the resource model.
	 * 
	 * @param node
	 *            start node for base for the XPath query.
	 * @param resId
	 *            the ID of the requested resource
	 * @param includeSubs
	 *            (T) include submodels of resource models or (F) do not include those submodels into the result
	 * @return <code>null</code> if there is no such resource with this ID and the
	 *         <code>Resource</code> with that ID if such a resource with this ID exists
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 */
	protected Resource getResourceForId(Node node, String resId, boolean includeSubs) {
		Resource ret = null;
		final Element e = getResourceElementForId(node, resId);
		if (null != e) {
			ret = dImport.unmarshalResource(e, includeSubs, id -> XmlHelper.getUdtNameForId(node, id));
		}
		return ret;
	}

	/**
	 * Obtain the version UUID for the resource with the given ID.
	 * @param node
	 *            start node for base for the XPath query.
	 * @param resId
	 *            ID of the resource to obtain the version for
	 * @return the version UUID; may be <code>null</code> when there is no such
	 *         resource
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 */
	protected UUID getResourceVersionForId(Node node, String resId) {
		return getVersionForId(getResourceElementForId(node, resId));
	}

	/**
	 * Gets a resource with the given IDs from the resource model.
	 * 
	 * @param node
	 *            start node for base for the XPath query.
	 * @param resId
	 *            ID of the resource to return
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 * @return the DOM Element for the Resource with the given {@code resId}; may be <code>null</code> when such a resource is not contained in the resource model.
	 */
	protected Element getResourceElementForId(Node node, String resId) {
		// The ":" prefix relies on the NamespaceLookup in nc mapping the empty prefix to the
		// model's namespace. Without it the query would find no namespaced elements. The ID is
		// quoted so that quotes in it cannot change the query.
		String xPath = String.format("//:resource[@id=%1$s]", toXPathLiteral(resId));
		return getElementForXpath(node, xPath);
	}

	/**
	 * Obtain the version UUID for the UDT value with the given ID.
	 * @param node
	 *            start node for base for the XPath query.
	 * @param udtId
	 *            ID of the UDT object to obtain the version for
	 * @return the version UUID; may be <code>null</code> when there is no such
	 *         resource
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 */
	protected UUID getUdtVersionForId(Node node, String udtId) {
		return getVersionForId(getUdtElementForId(node, udtId));
	}

	/**
	 * Gets a UDT value with the given IDs from the resource model.
	 * 
	 * @param node
	 *            start node for base for the XPath query.
	 * @param udtId
	 *            ID of the UDT value to return
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 * @return the DOM Element for the requested UDT value; may be <code>null</code> when such a UDT value is not contained in the resource model.
	 */
	protected Element getUdtElementForId(Node node, String udtId) {
		// The ID is quoted the same way as for resources, and the query takes the first matching
		// udtValue anywhere below the document root.
		String xPath = String.format("//:udtValue[@id=%1$s]", toXPathLiteral(udtId));
		return getElementForXpath(node, xPath);
	}

	/**
	 * Quotes the given value as an XPath string literal so that it cannot alter the query.
	 * 
	 * @param value
	 *            the value to quote
	 * @return the XPath string literal for the value
	 */
	private static String toXPathLiteral(String value) {
		// A null ID becomes the text "null" and is looked up as such rather than throwing.
		String s = String.valueOf(value);
		if (s.indexOf('\'') < 0) {
			return "'" + s + "'";
		}
		if (s.indexOf('"') < 0) {
			return "\"" + s + "\"";
		}
		// Each single quote ends the current quoted part, adds it as a double-quoted piece and
		// reopens the quote. For example, a'b becomes concat('a',"'",'b'). This form is needed
		// only when the value holds both quote kinds, because XPath 1.0 string literals have no
		// escape syntax.
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Gets the first element for the xPath query.
	 * 
	 * @param node
	 *            start node for base for the XPath query.
	 * @param xPath
	 *            the query to obtain the element(s) for
	 * @return the first result of the query or <code>null</code> if the query
	 *         results in an empty set.
	 * @throws InternalServiceException
	 *             when there was a problem running the XPath query on the XML resource model.
	 */
	protected Element getElementForXpath(Node node, String xPath) {
		Element ret = null;
		try {
			NodeList nodeList = query(node, xPath);
			// Only the first match is returned, so a duplicated ID resolves to the element that
			// comes first in document order.
			if (0 < nodeList.getLength()) {
				ret = XMLHelperTools.getElement(nodeList.item(0));
			}
			return ret;
		} catch (XPathExpressionException xpee) {
			String msg = "Problems parsing the query '%1$s' or the resource model.";
			msg = String.format(msg, xPath);
			throw new InternalServiceException(msg, xpee);
		}
	}

	/**
	 * Gets the version UUID of a Element if possible.
	 * 
	 * @param elem
	 *            the Element to obtain the version for
	 * @return the version UUID if possible; <code>null</code> if the Element has
	 *         no version or <code>elem</code> was <code>null</code>.
	 */
	protected UUID getVersionForId(Element elem) {
		UUID ret = null;

		if (null != elem) {
			String versionValue = elem.getAttribute("version");
			if (StringTools.hasValue(versionValue)) {
				// A version attribute that is not a valid UUID makes UUID.fromString throw
				// IllegalArgumentException. An empty attribute yields null.
				ret = UUID.fromString(versionValue);
			}
		}
		return ret;
	}

	/**
	 * Runs an xPath query on the resource model.
	 * 
	 * @param node
	 *            start node for base for the XPath query.
	 * @param xPath
	 *            the query to obtain the element(s) for
	 * @return all elements found in the query; empty <code>NodeList</code> if none
	 *         found.
	 * @throws XPathExpressionException
	 *             when there was a problem running the XPath query on the XML
	 *             resource model.
	 */
	protected NodeList query(Node node, String xPath) throws XPathExpressionException {
		// A new XPath object is made per query because XPath objects are not thread-safe. The
		// current nc is used, so queries follow the latest committed namespace context.
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(nc);
		XPathExpression expr = xp.compile(xPath);
		return (NodeList) expr.evaluate(node, XPathConstants.NODESET);
	}
}
