/*
 * Rebuilds an ActTerminationPersistence from a DOM document of the form described in
 * PersActTermXMLConstants. Child elements are found by local name alone. Text values are parsed
 * into numbers, a UUID-based activity reference built through the given ProcessModelFactory, and
 * Base64 objects. Optional elements come back as null. A missing required element surfaces as an
 * exception from the parse call that meets it.
 */
package de.bellero.adept2.core.executionmanager.persistence.xml;

import static de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.*;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.ActTerminationPersistence;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a persisted activity termination call (see {@link PersActTermXMLConstants}).
 */
public final class PersActTermXMLImport
{
	private PersActTermXMLImport()
	{
	}

	/**
	 * Reads the call from its (validated) document.
	 *
	 * @param doc
	 *            the document
	 * @param factory
	 *            creates the activity reference
	 * @return the call
	 * @throws IOException
	 *             if the Base64 data cannot be decoded
	 * @throws ClassNotFoundException
	 *             if a serialised class is unknown
	 */
	public static ActTerminationPersistence getActTerminationPersistenceFromDocument(Document doc,
			ProcessModelFactory factory) throws IOException, ClassNotFoundException
	{
		Element root = doc.getDocumentElement();
		// Byte.parseByte throws NumberFormatException both on a missing type element (null text)
		// and on a value outside -128..127.
		byte type = Byte.parseByte(text(root, TYPE));
		String clusterName = text(root, CLUSTER_NAME);
		long terminationTime = Long.parseLong(text(root, TERMINATION_TIME));

		// The activity is required; failing here with IOException avoids a NullPointerException on
		// act further down.
		Element act = child(root, ACTIVITY);
		if (null == act)
			throw new IOException("The persisted activity termination has no activity.");
		List<URI> ems = new ArrayList<>();
		List<URI> rms = new ArrayList<>();
		try
		{
			// Only direct element children are inspected. Names other than the two manager
			// elements are skipped. The text is trimmed, so whitespace around a URI does not break
			// parsing.
			for (Node n = act.getFirstChild(); null != n; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				if (EXECUTION_MANAGER.equals(n.getLocalName()))
					ems.add(new URI(n.getTextContent().trim()));
				else if (RUNTIME_MANAGER.equals(n.getLocalName()))
					rms.add(new URI(n.getTextContent().trim()));
			}
		}
		catch (java.net.URISyntaxException use)
		{
			// Wrapping URISyntaxException lets callers handle one checked IOException for any
			// malformed content.
			throw new IOException("A manager URI of the persisted activity termination is invalid.", use);
		}
		// DOM getAttribute returns an empty string for an absent attribute, which uuid maps to
		// null for the two optional IDs. The required ones throw when absent: valueOf and
		// fromString with IllegalArgumentException, parseInt with NumberFormatException. The
		// execution manager array is never null, possibly empty, while an empty runtime manager
		// list becomes null.
		EBPInstanceReference activity = factory.createEBPInstanceReference(
				EBPType.valueOf(act.getAttribute(ATT_TYPE)), UUID.fromString(act.getAttribute(ATT_INSTANCE_ID)),
				uuid(act.getAttribute(ATT_INSTANCE_LOG_ID)), uuid(act.getAttribute(ATT_BASE_TEMPLATE_ID)),
				Integer.parseInt(act.getAttribute(ATT_NODE_ID)), Integer.parseInt(act.getAttribute(ATT_NODE_ITERATION)),
				ems.toArray(new URI[ems.size()]), rms.isEmpty() ? null : rms.toArray(new URI[rms.size()]));

		// The cast throws ClassCastException if the decoded object is not a SignedSecurityToken.
		SignedSecurityToken token = (SignedSecurityToken) Base64.decodeToObject(text(root, SECURITY_TOKEN));
		String dc = text(root, DATA_CONTAINER);
		// No dataContainer element means no container, so decoding is skipped and null is kept.
		DataContainer dataContainer = null == dc ? null : (DataContainer) Base64.decodeToObject(dc);
		String arbMsg = text(root, ARB_MESSAGE);
		String state = text(root, STATE);
		long errorCode = Long.parseLong(text(root, ERROR_CODE));
		return new ActTerminationPersistence(type, token, activity, clusterName, dataContainer, arbMsg, state,
				errorCode, terminationTime);
	}

	/**
	 * Both null and an empty attribute value yield null, for example an instanceLogID left out of
	 * the document.
	 */
	private static UUID uuid(String s)
	{
		return null == s || s.isEmpty() ? null : UUID.fromString(s);
	}

	/**
	 * Returns the first matching direct child, ignoring namespace and deeper descendants, or null
	 * when none matches.
	 */
	private static Element child(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	/**
	 * getTextContent joins all descendant text untrimmed, unlike the manager URIs above.
	 */
	private static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		return null == e ? null : e.getTextContent();
	}
}
