package de.bellero.adept2.core.executionmanager.persistence.xml;

import static de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.*;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a persisted activity termination call (see {@link PersActTermXMLConstants}).
 */
public final class PersActTermXMLExport
{
	private PersActTermXMLExport()
	{
	}

	/**
	 * Creates the document of an activity termination call.
	 *
	 * @param type
	 *            the type of the call
	 * @param session
	 *            the session of the caller (its security token is kept)
	 * @param activity
	 *            the activity
	 * @param clusterName
	 *            the cluster of the caller, may be {@code null}
	 * @param dataContainer
	 *            the data container, may be {@code null}
	 * @param arbMsg
	 *            the savepoint or error message, may be {@code null}
	 * @param state
	 *            the error state, may be {@code null}
	 * @param errorCode
	 *            the error code
	 * @param terminationTime
	 *            the time of the call
	 * @return the document
	 * @throws IOException
	 *             if the security token or the data container cannot be serialised
	 */
	public static Document getDocumentForActTerminationPersistence(byte type, SessionToken session,
			EBPInstanceReference activity, String clusterName, DataContainer dataContainer, String arbMsg, String state,
			long errorCode, long terminationTime) throws IOException
	{
		Document doc = XMLHelperTools.createDocument();
		// Every element is created in NS because the schema sets elementFormDefault to qualified.
		// Elements outside NS would fail validation.
		Element root = doc.createElementNS(NS, ROOT);
		doc.appendChild(root);
		// The order of these calls follows the schema's xs:sequence. Reordering them yields
		// documents that do not validate.
		add(doc, root, TYPE, Byte.toString(type));
		// Optional elements are left out when null, and the import reads a missing element back as
		// null.
		if (null != clusterName)
			add(doc, root, CLUSTER_NAME, clusterName);
		add(doc, root, TERMINATION_TIME, Long.toString(terminationTime));

		Element act = doc.createElementNS(NS, ACTIVITY);
		// Attributes get no namespace because the schema declares them locally and attributes are
		// unqualified by default.
		act.setAttributeNS(null, ATT_TYPE, activity.getType().name());
		act.setAttributeNS(null, ATT_INSTANCE_ID, activity.getInstanceID().toString());
		if (null != activity.getInstanceLogId())
			act.setAttributeNS(null, ATT_INSTANCE_LOG_ID, activity.getInstanceLogId().toString());
		if (null != activity.getBaseTemplateID())
			act.setAttributeNS(null, ATT_BASE_TEMPLATE_ID, activity.getBaseTemplateID().toString());
		act.setAttributeNS(null, ATT_NODE_ID, Integer.toString(activity.getNodeID()));
		act.setAttributeNS(null, ATT_NODE_ITERATION, Integer.toString(activity.getNodeIteration()));
		// A null URI array writes no elements. On import, missing execution managers become an
		// empty array and missing runtime managers become null.
		if (null != activity.getExecutionManagerURIs())
			for (URI uri : activity.getExecutionManagerURIs())
				add(doc, act, EXECUTION_MANAGER, uri.toString());
		if (null != activity.getRuntimeManagerURIs())
			for (URI uri : activity.getRuntimeManagerURIs())
				add(doc, act, RUNTIME_MANAGER, uri.toString());
		root.appendChild(act);

		// session must not be null. Its security token is serialised and Base64-encoded, and the
		// schema requires it.
		add(doc, root, SECURITY_TOKEN, Base64.encodeObject(session.getSecurityToken()));
		if (null != dataContainer)
			add(doc, root, DATA_CONTAINER, Base64.encodeObject(dataContainer));
		if (null != arbMsg)
			add(doc, root, ARB_MESSAGE, arbMsg);
		if (null != state)
			add(doc, root, STATE, state);
		add(doc, root, ERROR_CODE, Long.toString(errorCode));
		return doc;
	}

	/**
	 * Appends a child element in NS with the given text.
	 */
	private static void add(Document doc, Element parent, String name, String text)
	{
		Element e = doc.createElementNS(NS, name);
		e.setTextContent(text);
		parent.appendChild(e);
	}
}
