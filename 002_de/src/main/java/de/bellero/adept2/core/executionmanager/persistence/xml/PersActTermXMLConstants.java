package de.bellero.adept2.core.executionmanager.persistence.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * The XML form of a persisted activity termination call (written when the execution manager could not be reached and
 * retried later): names, schema and the read call ({@link ActTerminationPersistence}).
 *
 * <pre>
 * &lt;activityTermination xmlns="http://bellero.de/adept2/core/executionmanager/persistence"&gt;
 *   &lt;type&gt;0&lt;/type&gt;
 *   &lt;clusterName&gt;...&lt;/clusterName&gt;                (optional)
 *   &lt;terminationTime&gt;...&lt;/terminationTime&gt;        (ms since 1970)
 *   &lt;activity type="ACTIVITY" instanceID="..." instanceLogID="..." baseTemplateID="..." nodeID="..." nodeIteration="..."&gt;
 *     &lt;executionManager&gt;uri&lt;/executionManager&gt;*  &lt;runtimeManager&gt;uri&lt;/runtimeManager&gt;*
 *   &lt;/activity&gt;
 *   &lt;securityToken&gt;Base64&lt;/securityToken&gt;
 *   &lt;dataContainer&gt;Base64&lt;/dataContainer&gt;        (optional)
 *   &lt;arbMessage&gt;...&lt;/arbMessage&gt;                  (optional: savepoint or error message)
 *   &lt;state&gt;...&lt;/state&gt;                            (optional: error state)
 *   &lt;errorCode&gt;...&lt;/errorCode&gt;
 * &lt;/activityTermination&gt;
 * </pre>
 */
public final class PersActTermXMLConstants
{
	/** The namespace. */
	public static final String NS = "http://bellero.de/adept2/core/executionmanager/persistence";

	/**
	 * The schema below and both the import and the export build on these names. Renaming one
	 * changes the document format, so stored documents stop validating and cannot be read.
	 */
	static final String ROOT = "activityTermination";

	/**
	 * Same text as ATT_TYPE. This one names a child element of the root, ATT_TYPE names an
	 * attribute of the activity.
	 */
	static final String TYPE = "type";

	static final String CLUSTER_NAME = "clusterName";

	/**
	 * Written as a decimal long. The schema types it xs:long.
	 */
	static final String TERMINATION_TIME = "terminationTime";

	static final String ACTIVITY = "activity";

	/**
	 * Repeatable inside the activity element, zero or more times, and placed before all
	 * runtimeManager elements.
	 */
	static final String EXECUTION_MANAGER = "executionManager";

	static final String RUNTIME_MANAGER = "runtimeManager";

	static final String SECURITY_TOKEN = "securityToken";

	static final String DATA_CONTAINER = "dataContainer";

	static final String ARB_MESSAGE = "arbMessage";

	static final String STATE = "state";

	static final String ERROR_CODE = "errorCode";

	/**
	 * Holds the EBPType constant name: the export writes name() and the import uses valueOf.
	 * Renaming a constant breaks reading stored documents.
	 */
	static final String ATT_TYPE = "type";

	/**
	 * Required by the schema and parsed with UUID.fromString on import.
	 */
	static final String ATT_INSTANCE_ID = "instanceID";

	/**
	 * Optional. The export omits it when null and the import maps a missing attribute to null. The
	 * same applies to ATT_BASE_TEMPLATE_ID.
	 */
	static final String ATT_INSTANCE_LOG_ID = "instanceLogID";

	static final String ATT_BASE_TEMPLATE_ID = "baseTemplateID";

	/**
	 * Typed xs:int, like ATT_NODE_ITERATION, so only values that fit an int pass validation.
	 */
	static final String ATT_NODE_ID = "nodeID";

	static final String ATT_NODE_ITERATION = "nodeIteration";

	/** The XML schema of the documents. */
	private static final String XSD = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS + "' xmlns='" + NS
			+ "' elementFormDefault='qualified'>"
			+ "<xs:element name='" + ROOT + "'><xs:complexType><xs:sequence>"
			+ "<xs:element name='" + TYPE + "' type='xs:byte'/>"
			+ "<xs:element name='" + CLUSTER_NAME + "' type='xs:string' minOccurs='0'/>"
			+ "<xs:element name='" + TERMINATION_TIME + "' type='xs:long'/>"
			+ "<xs:element name='" + ACTIVITY + "'><xs:complexType><xs:sequence>"
			+ "<xs:element name='" + EXECUTION_MANAGER + "' type='xs:anyURI' minOccurs='0' maxOccurs='unbounded'/>"
			+ "<xs:element name='" + RUNTIME_MANAGER + "' type='xs:anyURI' minOccurs='0' maxOccurs='unbounded'/>"
			+ "</xs:sequence>"
			+ "<xs:attribute name='" + ATT_TYPE + "' type='xs:string' use='required'/>"
			+ "<xs:attribute name='" + ATT_INSTANCE_ID + "' type='xs:string' use='required'/>"
			+ "<xs:attribute name='" + ATT_INSTANCE_LOG_ID + "' type='xs:string'/>"
			+ "<xs:attribute name='" + ATT_BASE_TEMPLATE_ID + "' type='xs:string'/>"
			+ "<xs:attribute name='" + ATT_NODE_ID + "' type='xs:int' use='required'/>"
			+ "<xs:attribute name='" + ATT_NODE_ITERATION + "' type='xs:int' use='required'/>"
			+ "</xs:complexType></xs:element>"
			+ "<xs:element name='" + SECURITY_TOKEN + "' type='xs:base64Binary'/>"
			+ "<xs:element name='" + DATA_CONTAINER + "' type='xs:base64Binary' minOccurs='0'/>"
			+ "<xs:element name='" + ARB_MESSAGE + "' type='xs:string' minOccurs='0'/>"
			+ "<xs:element name='" + STATE + "' type='xs:string' minOccurs='0'/>"
			+ "<xs:element name='" + ERROR_CODE + "' type='xs:long'/>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";

	/** The compiled schema, created on first use. */
	private static volatile Schema schema;

	/**
	 * Holds only constants and the schema, so it is not meant to be instantiated.
	 */
	private PersActTermXMLConstants()
	{
	}

	/**
	 * @return the XML schema of persisted activity termination calls
	 * @throws SAXException
	 *             if the schema cannot be compiled
	 */
	public static Schema getActTerminationPersistenceSchema() throws SAXException
	{
		// Reads the volatile field once, so the null check and the return see the same value.
		Schema ret = schema;
		// Racing first callers may each compile the schema. Every result comes from the same XSD,
		// so whichever one is stored is equivalent.
		if (null == ret)
		{
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			ret = sf.newSchema(new StreamSource(new StringReader(XSD)));
			schema = ret;
		}
		return ret;
	}

	/**
	 * A persisted activity termination call read from its document.
	 */
	public static final class ActTerminationPersistence
	{
		/**
		 * Written as a decimal byte and typed xs:byte by the schema, so the range is -128 to 127.
		 */
		private final byte type;

		private final SignedSecurityToken token;

		private final EBPInstanceReference activity;

		private final String clusterName;

		private final DataContainer dataContainer;

		private final String arbMessage;

		private final String state;

		private final long errorCode;

		private final long terminationTime;

		/**
		 * Package-private: instances come from the reader in this package, not from outside
		 * callers.
		 */
		ActTerminationPersistence(byte type, SignedSecurityToken token, EBPInstanceReference activity,
				String clusterName, DataContainer dataContainer, String arbMessage, String state, long errorCode,
				long terminationTime)
		{
			this.type = type;
			this.token = token;
			this.activity = activity;
			this.clusterName = clusterName;
			this.dataContainer = dataContainer;
			this.arbMessage = arbMessage;
			this.state = state;
			this.errorCode = errorCode;
			this.terminationTime = terminationTime;
		}

		/** @return the type of the call (finished, suspended, reset, failed, reset to, flush) */
		public byte getType()
		{
			return type;
		}

		/** @return the security token of the caller */
		public SignedSecurityToken getToken()
		{
			return token;
		}

		/** @return the terminated activity */
		public EBPInstanceReference getActivity()
		{
			return activity;
		}

		/** @return the cluster of the caller, {@code null} if none */
		public String getClusterName()
		{
			return clusterName;
		}

		/** @return the data container, {@code null} if the call has none */
		public DataContainer getDataContainer()
		{
			return dataContainer;
		}

		/** @return the savepoint or the error message, {@code null} if none */
		public String getArbMessage()
		{
			return arbMessage;
		}

		/** @return the error state, {@code null} if none */
		public String getState()
		{
			return state;
		}

		/** @return the error code */
		public long getErrorCode()
		{
			return errorCode;
		}

		/** @return the time of the call (ms since 1970) */
		public long getTerminationTime()
		{
			return terminationTime;
		}
	}
}
