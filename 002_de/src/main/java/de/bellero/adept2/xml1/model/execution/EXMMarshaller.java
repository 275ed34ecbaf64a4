/*
 * Turns objects of the execution module into DOM content in the exm namespace: execution contexts,
 * executable instances, activity and light-weight process instances, enquiries, parameter data and
 * several exception types. Each public method fills a parent node that the caller has already
 * created. Most methods first declare xmlns:exm on nsRoot, then append exm:-prefixed children in a
 * fixed order and hand nested structures to the PM, SM, DTM, CMN and Basic marshallers.
 * marshalEBPInstance picks the activity, TLP or LWP writer by runtime type, and all three share
 * one private writer for the common fields. Optional parts are left out when null or empty rather
 * than written empty, and the class holds only constants.
 */
package de.bellero.adept2.xml1.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.datamanagement.DTMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for marshalling (objects of) the execution management module.
 * 
 */
public class EXMMarshaller {
	
	/** Default prefix for element namespace abbreviation. */
	private static final String ELEM_NS_PRE = "exm:"; //$NON-NLS-1$

	/** Namespace abbreviation used in the xmlns declaration. */
	private static final String NS_ABBR = "exm"; //$NON-NLS-1$

	/** Prefix for the xmlns namespace of the XMLSchema Instance. */
	private static final String XSI_NS_PRE = "xsi:"; //$NON-NLS-1$

	/** Default namespace for element namespace abbreviation. */
	private static final String ELEM_NS = "http://bellero.de/adept2/xml1/model/execution"; //$NON-NLS-1$

	/** Namespace application to xmlns: namespace. */
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/"; //$NON-NLS-1$

	/**
	 * The default XMLSchema Instance namespace.
	 */
	private static final String XMLSCHEMA_INSTANCE_NS = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$

	/** The type attribute of all xsi namespace elements */
	private static final String TYPE = "type"; //$NON-NLS-1$

	/**
	 * Writes every successful execution context and every failure from the pair as sibling
	 * elements of parent. All activityExecContextPair entries come first and all
	 * activityThrowablePair entries follow, so the two maps are never interleaved. Order within
	 * each map follows its entry set. Both maps must be non-null; an empty map contributes no
	 * elements.
	 */
	public static void marshalActivityExecContextsThrowablePair(SessionToken session,
			Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> pair, Node parent,
			Element nsRoot, Logger logger) {
		Document doc = parent.getOwnerDocument();

		Element root = doc.getDocumentElement();
		// The exm prefix is declared on the document element rather than on nsRoot, so the
		// prefixed wrappers created below resolve against the top of the document.
		root.setAttributeNS(XMLNS_NS, "xmlns:exm", ELEM_NS); //$NON-NLS-1$

		Element child;
		for (Entry<EBPInstanceReference, ExecutionContext> entry : pair.getFirst().entrySet()) {
			child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "activityExecContextPair"); //$NON-NLS-1$
			// The wrapper is filled completely before it is appended, and child is reassigned on
			// each pass, so each entry gets its own fresh element.
			marshalActivityExecutionContextPair(session, entry.getKey(), entry.getValue(), child, nsRoot, logger);
			parent.appendChild(child);
		}
		for (Entry<EBPInstanceReference, Throwable> entry : pair.getSecond().entrySet()) {
			child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "activityThrowablePair"); //$NON-NLS-1$
			marshalActivityThrowablePair(entry.getKey(), entry.getValue(), child, nsRoot, logger);
			parent.appendChild(child);
		}

	}

	/**
	 * Writes one pair as two children: the activity reference, then the execution context. The
	 * reference's type decides how a light-weight process held by the context is labelled.
	 */
	static void marshalActivityExecutionContextPair(SessionToken session, EBPInstanceReference activity,
			ExecutionContext ec, Node parent, Element nsRoot, Logger logger) {
		Document doc = parent.getOwnerDocument();

		Element child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "activity"); //$NON-NLS-1$
		PMMarshaller.marshalEBPInstanceReference(activity, child, nsRoot);
		parent.appendChild(child);

		child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "executionContext"); //$NON-NLS-1$
		// Example: a reference whose type is TLPI gives isTlpi true, so a
		// LightWeightProcessInstance inside the context is tagged exm:TLPInstance; any other type
		// yields exm:LWPInstance. The flag has no effect when the context holds an
		// ActivityInstance.
		marshalExecutionContext(session, ec, EBPType.TLPI == activity.getType() ? true : false, child, nsRoot, logger);
		parent.appendChild(child);
	}

	/**
	 * Writes the failed activity's reference followed by exactly one element that describes the
	 * throwable. Two exception types get a structured element, and anything else is reduced to its
	 * message text.
	 */
	public static void marshalActivityThrowablePair(EBPInstanceReference activity, Throwable t, Node parent,
			Element nsRoot, Logger logger) {
		Document doc = parent.getOwnerDocument();

		Element root = doc.getDocumentElement();
		root.setAttributeNS(XMLNS_NS, "xmlns:exm", ELEM_NS); //$NON-NLS-1$

		Element child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "activity"); //$NON-NLS-1$
		PMMarshaller.marshalEBPInstanceReference(activity, child, nsRoot);
		parent.appendChild(child);

		// The instanceof tests run in this order and the first match wins, so an exception
		// matching both types is written as InvalidActivityStateException.
		if (t instanceof InvalidActivityStateException) {
			child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "InvalidActivityStateException"); //$NON-NLS-1$
			marshalInvalidActivityStateException((InvalidActivityStateException) t, child, nsRoot);
		} else if (t instanceof InvalidInstanceStateException) {
			child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "InvalidInstanceStateException"); //$NON-NLS-1$
			PMMarshaller.marshalInvalidInstanceStateException((InvalidInstanceStateException) t, child, nsRoot);
		} else {
			// Fallback branch: only the message text goes into the XML. The class name and the
			// stack trace are not written.
			child = doc.createElementNS(ELEM_NS, ELEM_NS_PRE + "message"); //$NON-NLS-1$
			child.setTextContent(t.getMessage());
			String msg = "Marshalling throwable %s with message: %s of ActivityThrowablePair. Logging most throwable information will be lost."; //$NON-NLS-1$
			msg = String.format(msg, t.getClass().getName(), t.getMessage());
			// Logged at INFO with the throwable attached, so the stack trace survives in the log
			// even though the XML keeps only the message.
			logger.log(Level.INFO, msg, t);
		}

		parent.appendChild(child);
	}

	/**
	 * Writes an execution context's fields in a fixed order: agent, optional EBP instance, data
	 * container, optional execution mode, resume flag, optional current and replied enquiries,
	 * optional plugin data and optional user attributes. isTlpi is passed through only to
	 * marshalEBPInstance, and session is used only for the data container.
	 */
	public static void marshalExecutionContext(SessionToken session, ExecutionContext ec, boolean isTlpi, Node parent,
			Element nsRoot, Logger logger) {
		Document doc = parent.getOwnerDocument();

		Element root = nsRoot;
		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		// Declaring the prefix on nsRoot lets every exm:-prefixed child below resolve, wherever
		// parent sits in the tree.
		root.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		Element child = doc.createElementNS(ns, prefix.concat("agent")); //$NON-NLS-1$
		SMMarshaller.marshalQualifiedAgent(ec.getAgent(), child, nsRoot);
		parent.appendChild(child);

		ExecutableBusinessProcessInstance ebp = ec.getEBPInstance();
		// No ebpInstance element is written when the context carries no instance, so readers must
		// treat it as optional.
		if (ebp != null) {
			child = doc.createElementNS(ns, prefix.concat("ebpInstance")); //$NON-NLS-1$
			marshalEBPInstance(ebp, isTlpi, child, nsRoot, logger);
			parent.appendChild(child);
		}

		DataContainer container = ec.getDataContainer();
		// The data container is written with no null check here, unlike the neighbouring optional
		// fields.
		child = doc.createElementNS(ns, prefix.concat("dataContainer")); //$NON-NLS-1$
			DTMMarshaller.marshalDataContainer(session, container, child, nsRoot);
		parent.appendChild(child);

		if (null != ec.getExecutionMode()) {
			child = doc.createElementNS(ns, prefix.concat("executionMode")); //$NON-NLS-1$
				BasicMarshaller.marshalEnum(ec.getExecutionMode(), child);
			parent.appendChild(child);
		}

		// The resume flag is written in every case.
		child = doc.createElementNS(ns, prefix.concat("resume")); //$NON-NLS-1$
			BasicMarshaller.marshalBoolean(ec.resume(), child);
		parent.appendChild(child);

		// Current and replied enquiries go through the same marshalEnquiry and are told apart only
		// by their element names.
		if (ec.getCurrentEnquiry() != null) {
			child = doc.createElementNS(ns, prefix.concat("currentEnquiry")); //$NON-NLS-1$
			marshalEnquiry(ec.getCurrentEnquiry(), child, nsRoot);
			parent.appendChild(child);
		}

		if (ec.getRepliedEnquiry() != null) {
			child = doc.createElementNS(ns, prefix.concat("repliedEnquiry")); //$NON-NLS-1$
			marshalEnquiry(ec.getRepliedEnquiry(), child, nsRoot);
			parent.appendChild(child);
		}

		// getSupportedPlugins and getUserAttributes are dereferenced directly, so the context must
		// return non-null collections. Empty ones leave their element out.
		if (ec.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("pluginDataContainer")); //$NON-NLS-1$
				// Plugin IDs and plugin data are passed as two separate arguments here, whereas
				// the EBP writer hands over the whole instance.
				CMNMarshaller.marshalPluginDataContainer(ec.getSupportedPlugins(), ec.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}

		// here, the Map<String, String> user attributes
		if (ec.getUserAttributes().size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("userAttributes")); //$NON-NLS-1$
			BasicMarshaller.marshalStringMap(ec.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}

	}// marshalExecutionContext

	/**
	 * Convenience overload that writes no instanceStatus element, because it passes a null status.
	 */
	public static void marshalExecutableInstance(ExecutableInstance inst, Element parent, Element nsRoot,
			boolean storeStructure) {
		marshalExecutableInstance(inst, null, parent, nsRoot, storeStructure);
	}

	/**
	 * Serialises a whole executable instance into parent. It writes identity attributes and header
	 * elements, optionally the full template structure, the supervisor and initiator agents, then
	 * one instanceNodeData element per template node, followed by plugin data, user attributes and
	 * an optional status. With storeStructure false only templateID identifies the template. The
	 * template's node list drives the per-node loop either way.
	 */
	public static void marshalExecutableInstance(ExecutableInstance inst, InstanceStatus status, Element parent,
			Element nsRoot, boolean storeStructure) {
		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		// id and logID become attributes without a namespace on parent. Both IDs must be non-null,
		// because toString is called on them.
		parent.setAttributeNS(null, "id", inst.getID().toString()); //$NON-NLS-1$
		parent.setAttributeNS(null, "logID", inst.getLogID().toString()); //$NON-NLS-1$
		// A fixed format version attribute is written on every instance element.
		parent.setAttributeNS(null, "version", "3"); //$NON-NLS-1$ //$NON-NLS-2$

		Element child = doc.createElementNS(ns, prefix.concat("name")); //$NON-NLS-1$
		child.setTextContent(inst.getName());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("baseTemplateID")); //$NON-NLS-1$
			BasicMarshaller.marshalUUID(inst.getBaseTemplateID(), child);
		parent.appendChild(child);
		child = doc.createElementNS(ns, prefix.concat("creationTime")); //$NON-NLS-1$
			BasicMarshaller.marshalLong(inst.getCreationTime(), child);
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("modified")); //$NON-NLS-1$
			BasicMarshaller.marshalBoolean(inst.isModified(), child);
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("templateID")); //$NON-NLS-1$
			BasicMarshaller.marshalUUID(inst.getTemplate().getID(), child);
		parent.appendChild(child);

		// The template element appears only when the structure is requested. Either branch writes
		// the same element name, so the content alone shows whether it is a delta layer.
		if (storeStructure) {
			// the instance template may also be an instance template layer
			// therefore cover this case at first
			if (inst.getTemplate() instanceof InstanceDeltaLayer) {
				child = doc.createElementNS(ns, prefix.concat("template")); //$NON-NLS-1$
					PMMarshaller.marshalInstanceDeltaLayer((InstanceDeltaLayer) inst.getTemplate(), child, nsRoot);
				parent.appendChild(child);
			} else {
				child = doc.createElementNS(ns, prefix.concat("template")); //$NON-NLS-1$
					PMMarshaller.marshalTemplate(inst.getTemplate(), child, nsRoot);
				parent.appendChild(child);
			}
		}

		child = doc.createElementNS(ns, prefix.concat("supervisor")); //$NON-NLS-1$
			SMMarshaller.marshalQualifiedAgent(inst.getSupervisorAgent(), child, nsRoot);
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("initiator")); //$NON-NLS-1$
			SMMarshaller.marshalQualifiedAgent(inst.getInitiatorAgent(), child, nsRoot);
		parent.appendChild(child);
		
		if (inst.getParentEBPReference() != null) {
			child = doc.createElementNS(ns, prefix.concat("ebpInstanceReference")); //$NON-NLS-1$
				PMMarshaller.marshalEBPInstanceReference(inst.getParentEBPReference(), child, nsRoot);
			parent.appendChild(child);
		}

		URI[] instStateListener = inst.getInstanceStateListener();
		// A null or empty listener array produces no element.
		if(instStateListener != null && instStateListener.length > 0) {
			child = doc.createElementNS(ns, prefix + "instanceStateListener"); //$NON-NLS-1$
				BasicMarshaller.marshalURIArray(instStateListener, child, nsRoot);
			parent.appendChild(child);
		}
				
		// The process-model Node is fully qualified because org.w3c.dom.Node is already imported
		// under that simple name.
		for (de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes()) {
			int nodeID = node.getID();
			// The iteration count read here is the upper bound of the LWP lookup loop below.
			int iteration = inst.getNodeIteration(nodeID);

			// entry XMLElement instanceNodeData
			Element instNodeData = doc.createElementNS(ns, prefix.concat("instanceNodeData")); //$NON-NLS-1$
			// Example: node ID 7 is written as nodeID="n7", with the letter n in front of the
			// number.
			instNodeData.setAttributeNS(null, "nodeID", "n" + String.valueOf(nodeID)); //$NON-NLS-1$ //$NON-NLS-2$
			child = doc.createElementNS(ns, prefix.concat("nodeState")); //$NON-NLS-1$
				BasicMarshaller.marshalEnum(inst.getNodeState(nodeID), child);
			instNodeData.appendChild(child);
			child = doc.createElementNS(ns, prefix.concat("iteration")); //$NON-NLS-1$
				BasicMarshaller.marshalInteger(iteration, child);
			instNodeData.appendChild(child);

			// The execution mode is looked up once for the test and again for the value; a null
			// mode omits the element.
			if (inst.getExecutionMode(nodeID) != null) {
				child = doc.createElementNS(ns, prefix.concat("executionMode")); //$NON-NLS-1$
					BasicMarshaller.marshalEnum(inst.getExecutionMode(nodeID), child);
				instNodeData.appendChild(child);
			}

			// The TreeMap keeps iterations in ascending order, so the output lists them as 0, 1, 2
			// and so on.
			Map<Integer, List<UUID>> itMap = new TreeMap<Integer, List<UUID>>();

			// The loop includes the current iteration. Example: if iteration is 2 it asks for 0, 1
			// and 2. If iteration 0 returns an empty list, 1 returns two IDs and 2 returns null,
			// only iteration 1 is kept, and it is written with two id elements.
			for (int i = 0; iteration >= i; ++i) {
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeID, i);
				// cannot store null entries to xml so only store iterations with
				// entries
				if (null != currIt && 0 < currIt.size())
					itMap.put(i, currIt);
			}

			// iteration wrapper
			for (Entry<Integer, List<UUID>> entry : itMap.entrySet()) {
				// Each kept iteration becomes one lwpInstanceDataIteration element. It holds the
				// iteration number first, then one id element per UUID in list order.
				child = doc.createElementNS(ns, prefix.concat("lwpInstanceDataIteration")); //$NON-NLS-1$
				// iters is reused for the iteration number and then for each id element. Every
				// createElementNS call makes a new node, so earlier children are not overwritten.
				Node iters = doc.createElementNS(ns, prefix.concat("iteration")); //$NON-NLS-1$
				BasicMarshaller.marshalInteger(entry.getKey(), iters);
				child.appendChild(iters);
				for (UUID uuid : entry.getValue()) {
					iters = doc.createElementNS(ns, prefix.concat("id")); //$NON-NLS-1$
						BasicMarshaller.marshalUUID(uuid, iters);
					child.appendChild(iters);
				}
				instNodeData.appendChild(child);
			}

			// optional agent data
			if (inst.getPerformingAgent(nodeID) != null) {
				// performingAgent is written only when the node has a performing agent.
				child = doc.createElementNS(ns, prefix.concat("performingAgent")); //$NON-NLS-1$
					SMMarshaller.marshalQualifiedAgent(inst.getPerformingAgent(nodeID), child, nsRoot);
				instNodeData.appendChild(child);
			}

			// Each current enquiry gets its own currentEnquiries element, so that name repeats
			// once per enquiry. getCurrentEnquiries must not return null, because it is iterated
			// directly.
			for (Enquiry enq : inst.getCurrentEnquiries(nodeID)) {
				child = doc.createElementNS(ns, prefix.concat("currentEnquiries")); //$NON-NLS-1$
				marshalEnquiry(enq, child, nsRoot);
				instNodeData.appendChild(child);
			}

			if (inst.getRepliedEnquiry(nodeID) != null) {
				child = doc.createElementNS(ns, prefix.concat("repliedEnquiry")); //$NON-NLS-1$
				marshalEnquiry(inst.getRepliedEnquiry(nodeID), child, nsRoot);
				instNodeData.appendChild(child);
			}

			URI[] runtimeManager = inst.getAssignedRuntimeManager(nodeID);
			if (runtimeManager != null && runtimeManager.length > 0) {
				// runtimeManager is written only when the node has at least one assigned runtime
				// manager URI.
				child = doc.createElementNS(ns, prefix.concat("runtimeManager")); //$NON-NLS-1$
				BasicMarshaller.marshalURIArray(runtimeManager, child, nsRoot);
				instNodeData.appendChild(child);
			}
			// exit XMLElement instanceNodeData
			parent.appendChild(instNodeData);
		}

		// Instance-level plugin data and user attributes follow all node elements. Both
		// collections are dereferenced without a null check.
		if (inst.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("pluginDataContainer")); //$NON-NLS-1$
				CMNMarshaller.marshalPluginDataContainer(inst.getSupportedPlugins(), inst.getPluginDatas(), child,
						nsRoot);
			parent.appendChild(child);
		}

		// here, the Map<String, String> user attributes
		if (inst.getUserAttributes().size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("userAttributes")); //$NON-NLS-1$
			BasicMarshaller.marshalStringMap(inst.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}

		// Only the five-argument form can emit this element, since the four-argument overload
		// always passes null.
		if (status != null) {
			child = doc.createElementNS(ns, prefix.concat("instanceStatus")); //$NON-NLS-1$
				PMMarshaller.marshalInstanceStatus(status, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Dispatches on the runtime type and records the choice as an xsi:type attribute on parent, so
	 * a reader can pick the matching subtype. ActivityInstance is tested before the isTlpi flag is
	 * consulted. For a LightWeightProcessInstance, isTlpi selects TLPInstance or LWPInstance. Any
	 * other subtype leaves parent with no attribute and no children.
	 */
	public static void marshalEBPInstance(ExecutableBusinessProcessInstance ebp, boolean isTlpi, Element parent,
			Element nsRoot, Logger logger) {

		if (ebp instanceof ActivityInstance) {
			final String ns = ELEM_NS;
			nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$
			// The attribute value carries the exm prefix, so it relies on the xmlns:exm
			// declaration just made on nsRoot to resolve.
			parent.setAttributeNS(XMLSCHEMA_INSTANCE_NS, XSI_NS_PRE + TYPE, ELEM_NS_PRE + "ActivityInstance"); //$NON-NLS-1$
			marshalActivityInstance((ActivityInstance) ebp, parent, nsRoot, logger);
		} else if (ebp instanceof LightWeightProcessInstance) {
			final String ns = ELEM_NS;
			nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$
			if (isTlpi) {
				parent.setAttributeNS(XMLSCHEMA_INSTANCE_NS, XSI_NS_PRE + TYPE, ELEM_NS_PRE + "TLPInstance"); //$NON-NLS-1$
				marshalTLPInstance((LightWeightProcessInstance) ebp, parent, nsRoot, logger);
			} else {
				parent.setAttributeNS(XMLSCHEMA_INSTANCE_NS, XSI_NS_PRE + TYPE, ELEM_NS_PRE + "LWPInstance"); //$NON-NLS-1$
				marshalLWPInstance((LightWeightProcessInstance) ebp, parent, nsRoot, logger);
			}
		}
	}

	/**
	 * Writes the fields common to every EBP instance. origins maps locally overridable attributes
	 * to the model entity their value came from. When origins is null (TLP and LWP), no origin
	 * markers are added. When origins is given (activities), description, iconID and execCtrlProp
	 * each get one through CMNMarshaller.setOrigin.
	 */
	private static void marshalEBPInstance(ExecutableBusinessProcessInstance ebp,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins, Node parent, Element nsRoot,
			Logger logger) {
		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		// The type, template version, template name, instance name, name and description elements
		// are always written, with text taken straight from the getters.
		Element child = doc.createElementNS(ns, prefix.concat("typeName")); //$NON-NLS-1$
		child.setTextContent(ebp.getProcessType());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("templateVersion")); //$NON-NLS-1$
		child.setTextContent(ebp.getProcessTemplateVersion());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("templateName")); //$NON-NLS-1$
		child.setTextContent(ebp.getProcessTemplateName());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("instanceName")); //$NON-NLS-1$
		child.setTextContent(ebp.getProcessInstanceName());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("name")); //$NON-NLS-1$
		child.setTextContent(ebp.getName());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("description")); //$NON-NLS-1$
		child.setTextContent(ebp.getDescription());
		// origins.get may yield null for an attribute with no recorded origin, and that value is
		// passed to setOrigin unchanged.
		if (origins != null)
			CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.DESCRIPTION), child);
		parent.appendChild(child);

		if (ebp.getIconID() != null) {
			child = doc.createElementNS(ns, prefix.concat("iconID")); //$NON-NLS-1$
				BasicMarshaller.marshalUUID(ebp.getIconID(), child);
			if (origins != null)
				CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.ICON_ID), child);
			parent.appendChild(child);
		}

		child = doc.createElementNS(ns, prefix.concat("execCtrlProp")); //$NON-NLS-1$
			CMNMarshaller.marshalExecCtrlProp(ebp.getExecutionControlProperties(), child, nsRoot);
		if (origins != null)
			CMNMarshaller.setOrigin(
					origins.get(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES), child);
		parent.appendChild(child);

		Configuration conf = ebp.getConfiguration();
		// Configuration is written only when it exists and holds at least one entry.
		if (conf != null && conf.getAllEntries().size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("configuration")); //$NON-NLS-1$
				CMNMarshaller.marshalConfiguration(conf, child, nsRoot);
			parent.appendChild(child);
		}
		// READ parameters become inputParameters and WRITE parameters become outputParameters. A
		// null or empty set leaves its element out.
		Set<ProcessModelParameter> inParams = ebp.getParameters(AccessType.READ);
		if (inParams != null && inParams.size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("inputParameters")); //$NON-NLS-1$
				PMMarshaller.marshalPMParameters(inParams, child, nsRoot);
			parent.appendChild(child);
		}

		// outParams
		Set<ProcessModelParameter> outParams = ebp.getParameters(AccessType.WRITE);
		if (outParams != null && outParams.size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("outputParameters")); //$NON-NLS-1$
				PMMarshaller.marshalPMParameters(outParams, child, nsRoot);
			parent.appendChild(child);
		}

		// attach data context
		child = doc.createElementNS(ns, prefix.concat("dataContext")); //$NON-NLS-1$
			// The data context is always written. marshalParameterDataContext can throw
			// WebServiceException, which stops this method and leaves parent partly filled.
			marshalParameterDataContext(ebp.getAttachedDataContext(), child, nsRoot, logger);
		parent.appendChild(child);

		// attach group name and non mandatory group execution context
		if (null != ebp.getGroupName() && 0 < ebp.getGroupName().length()) {
			// An empty group name is treated like null and omitted. groupExecutionContext, by
			// contrast, is written whenever it is non-null, even if empty.
			child = doc.createElementNS(ns, prefix.concat("groupName")); //$NON-NLS-1$
			child.setTextContent(ebp.getGroupName());
			parent.appendChild(child);
		}

		if (null != ebp.getGroupExecutionContext()) {
			child = doc.createElementNS(ns, prefix.concat("groupExecutionContext")); //$NON-NLS-1$
			child.setTextContent(ebp.getGroupExecutionContext());
			parent.appendChild(child);
		}

		// Unlike the execution-context writer, this null-checks the plugin set and passes the
		// whole instance to CMNMarshaller.
		if (ebp.getSupportedPlugins() != null && ebp.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("pluginDataContainer")); //$NON-NLS-1$
				CMNMarshaller.marshalPluginDataContainer(ebp, child, nsRoot);
			parent.appendChild(child);

		}

		// here, the Map<String, String> user attributes
		Map<String, String> userAttributes = ebp.getUserAttributes();
		// User attributes are written only when the map is non-null and non-empty.
		if (userAttributes != null && userAttributes.size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("userAttributes")); //$NON-NLS-1$
			BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Writes an activity instance. The shared EBP fields with origin markers come first, then the
	 * activity-specific elements, and for decision activities the decision parameter and
	 * statements. Unlike the shared writer, this method dereferences origins directly, so
	 * getAttributeOrigins must return a map.
	 */
	private static void marshalActivityInstance(ActivityInstance act, Node parent, Element nsRoot, Logger logger) {
		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = act.getAttributeOrigins();
		// Calling the shared writer first places the common fields ahead of the activity-specific
		// ones in document order.
		marshalEBPInstance(act, origins, parent, nsRoot, logger);
		Element child = doc.createElementNS(ns, prefix.concat("id")); //$NON-NLS-1$
			BasicMarshaller.marshalUUID(act.getID(), child);
		parent.appendChild(child);
		child = doc.createElementNS(ns, prefix.concat("ecName")); //$NON-NLS-1$
		child.setTextContent(act.getExecutableComponentName());
		parent.appendChild(child);
		child = doc.createElementNS(ns, prefix.concat("opName")); //$NON-NLS-1$
		child.setTextContent(act.getOperationName());
		parent.appendChild(child);
		child = doc.createElementNS(ns, prefix.concat("confName")); //$NON-NLS-1$
		child.setTextContent(act.getConfigurationName());
		parent.appendChild(child);
		child = doc.createElementNS(ns, prefix.concat("actName")); //$NON-NLS-1$
		child.setTextContent(act.getActivityName());
		parent.appendChild(child);
		child = doc.createElementNS(ns, prefix.concat("implClass")); //$NON-NLS-1$
		child.setTextContent(act.getImplementationClass());
		CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS), child);

		parent.appendChild(child);
		List<String> classPaths = act.getClassPath();
		// The emptiness test reads getClassPath, but the written content comes from
		// getSeparatedClassPaths.
		if (classPaths != null && classPaths.size() > 0) {
			child = doc.createElementNS(ns, prefix.concat("classPaths")); //$NON-NLS-1$
				CMNMarshaller.marshalClassPaths(act.getSeparatedClassPaths(), child, nsRoot);
			parent.appendChild(child);
		}

		child = doc.createElementNS(ns, prefix.concat("classLoaderUsage")); //$NON-NLS-1$
		// The class-loader usage enum is written by its name, so getClassLoaderUsage must not
		// return null.
		child.setTextContent(act.getClassLoaderUsage().name());
		CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE), child);
		parent.appendChild(child);

		if (act.getSystemComponent() != null) {
			child = doc.createElementNS(ns, prefix.concat("systemComponent")); //$NON-NLS-1$
				// The system component is written as a byte array with its origin marker, and only
				// when present.
				BasicMarshaller.marshalByteArray(act.getSystemComponent(), child);
			CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT), child);
			parent.appendChild(child);
		}

		child = doc.createElementNS(ns, prefix.concat("guiContextID")); //$NON-NLS-1$
		child.setTextContent(act.getGUIContextID());
		CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID), child);
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("supportsViewOnly")); //$NON-NLS-1$
			BasicMarshaller.marshalBoolean(act.supportsViewOnly(), child);
		CMNMarshaller.setOrigin(origins.get(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY), child);
		parent.appendChild(child);

		// Decision activities add two more elements. getDecisionParameter must be non-null,
		// because its name is read, and the second argument to marshalDecisionStatements is passed
		// as null.
		if (act instanceof DecisionActivityInstance) {
			child = doc.createElementNS(ns, prefix.concat("decisionParameter")); //$NON-NLS-1$
			child.setTextContent(((DecisionActivityInstance) act).getDecisionParameter().getName());
			parent.appendChild(child);

			child = doc.createElementNS(ns, prefix.concat("decisionStatements")); //$NON-NLS-1$
				PMMarshaller.marshalDecisionStatements(((DecisionActivityInstance) act).getDecisionStatements(), null,
						child, nsRoot);
			parent.appendChild(child);

		}
	}

	/**
	 * Writes a top-level light-weight process: the shared EBP fields without origin markers, then
	 * the template ID. marshalLWPInstance also runs this as its first step.
	 */
	private static void marshalTLPInstance(LightWeightProcessInstance tlpi, Node parent, Element nsRoot, Logger logger) {

		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		marshalEBPInstance(tlpi, null, parent, nsRoot, logger);
		Element child = doc.createElementNS(ns, prefix.concat("templateID")); //$NON-NLS-1$
			BasicMarshaller.marshalUUID(tlpi.getTemplateID(), child);
		parent.appendChild(child);

	}

	private static void marshalLWPInstance(LightWeightProcessInstance lwp, Node parent, Element nsRoot, Logger logger) {

		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		// An LWP reuses the TLP writer, so its output is the TLP elements followed by fork and
		// embedded. Changing marshalTLPInstance changes both outputs.
		marshalTLPInstance(lwp, parent, nsRoot, logger);

		Element child = doc.createElementNS(ns, prefix.concat("fork")); //$NON-NLS-1$
			BasicMarshaller.marshalBoolean(lwp.fork(), child);
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("embedded")); //$NON-NLS-1$
			BasicMarshaller.marshalBoolean(lwp.isEmbedded(), child);
		parent.appendChild(child);
	}

	/**
	 * Collects the typed parameter values into a name-to-value map and hands the types and values
	 * to CMNMarshaller. Names are walked in sorted order through a TreeSet copy. A parameter whose
	 * value is null keeps its type entry but gets no value entry, so values can be smaller than
	 * types.
	 */
	public static void marshalParameterDataContext(ParameterDataContext pdc, Node parent, Element nsRoot,
			Logger logger) {

		Map<String, AdeptDataType> types = pdc.getParameters();
		Map<String, Serializable> values = new HashMap<String, Serializable>();

		for (String name : new TreeSet<String>(types.keySet())) {
			AdeptDataType type = types.get(name);
			Serializable value = null;
			try {
				// The isNull check comes first, so a null parameter is never retrieved and never
				// put into values.
				if (!pdc.isNull(name)) {
					// Each AdeptDataType selects the matching typed getter. Example: an INTEGER
					// parameter is read with retrieveIntegerParameterValue and stored as that
					// Serializable value.
					switch (type) {
					case BOOLEAN:
						value = pdc.retrieveBooleanParameterValue(name);
						break;
					case DATE:
						value = pdc.retrieveDateParameterValue(name);
						break;
					case FLOAT:
						value = pdc.retrieveFloatParameterValue(name);
						break;
					case INTEGER:
						value = pdc.retrieveIntegerParameterValue(name);
						break;
					case STRING:
						value = pdc.retrieveStringParameterValue(name);
						break;
					case URI:
						value = pdc.retrieveURIParameterValue(name);
						break;
					case USERDEFINED:
						value = pdc.retrieveUDTParameterValue(name);
						break;
					// A type not listed here throws IllegalArgumentException. That exception is
					// not caught below, so it propagates unwrapped.
					default:
						String msg = String.format("Unsupported data type '%s'!", type); //$NON-NLS-1$
						throw new IllegalArgumentException(msg);
					}
					// Only parameters that passed the isNull check and were retrieved without
					// error reach the values map.
					values.put(name, value);
				}
			} catch (InvalidDataTypeException e) {
				// The two checked data exceptions are logged at WARNING and rethrown as
				// WebServiceException, which stops the loop at the first failing parameter.
				String msg = "An InvalidDataTypeException occurred while trying to marshal a ParameterDataContext!"; //$NON-NLS-1$
				logger.log(Level.WARNING, msg, e);
				throw new WebServiceException(msg, e);
			} catch (NoSuchParameterException e) {
				String msg = "A NoSuchParameterException occurred while trying to marshal a ParameterDataContext!"; //$NON-NLS-1$
				logger.log(Level.WARNING, msg, e);
				throw new WebServiceException(msg, e);
			}
		}
		CMNMarshaller.marshalParameterValues(types, values, parent, nsRoot);
	}

	/**
	 * Writes an enquiry. Originator, question and recipients are always written, while replier and
	 * reply appear only when set, so an unanswered enquiry has neither.
	 */
	public static void marshalEnquiry(Enquiry enq, Node parent, Element nsRoot) {

		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		Element child = doc.createElementNS(ns, prefix.concat("originator")); //$NON-NLS-1$
			SMMarshaller.marshalQualifiedAgent(enq.getOriginator(), child, nsRoot);
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("question")); //$NON-NLS-1$
		child.setTextContent(enq.getQuestion());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("recipients")); //$NON-NLS-1$
			SMMarshaller.marshalQualifiedAgentList(enq.getRecipients(), child, nsRoot);
		parent.appendChild(child);

		if (enq.getReplier() != null) {
			child = doc.createElementNS(ns, prefix.concat("replier")); //$NON-NLS-1$
				SMMarshaller.marshalQualifiedAgent(enq.getReplier(), child, nsRoot);
			parent.appendChild(child);
		}
		if (enq.getReply() != null) {
			child = doc.createElementNS(ns, prefix.concat("reply")); //$NON-NLS-1$
			child.setTextContent(enq.getReply());
			parent.appendChild(child);
		}
	}

	/**
	 * Writes the pair as first (the boolean) and second (the enum). These elements are created in
	 * the exm namespace without a prefix, and no namespace declaration is added here.
	 */
	public static void marshalBooleanInstanceExecutionStatusPair(
			Pair<Boolean, InstanceExecutionStatus> pair, Node parent) {
		Document doc = parent.getOwnerDocument();

		Element child = doc.createElementNS(ELEM_NS, "first"); //$NON-NLS-1$
		BasicMarshaller.marshalBoolean(pair.getFirst(), child);
		parent.appendChild(child);

		child = doc.createElementNS(ELEM_NS, "second"); //$NON-NLS-1$
		BasicMarshaller.marshalEnum(pair.getSecond(), child);
		parent.appendChild(child);
	}

	/**
	 * Writes the agent and, when the array is non-empty, the runtime manager URIs. The array must
	 * be non-null, because its length is read directly.
	 */
	public static void marshalAgentUnknownException(AgentUnknownException aue, Node parent, Element nsRoot) {

		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		Element child = doc.createElementNS(ns, prefix.concat("agent")); //$NON-NLS-1$
			SMMarshaller.marshalQualifiedAgent(aue.getAgent(), child, nsRoot);
		parent.appendChild(child);

		URI[] rmURIs = aue.getRuntimeManagerURIs();
		if (0 < rmURIs.length) {
			child = doc.createElementNS(ns, prefix.concat("runtimeManagerURIs")); //$NON-NLS-1$
				BasicMarshaller.marshalURIArray(rmURIs, child, nsRoot);
			parent.appendChild(child);
		}

	}

	/**
	 * The message is always written; the activity state and the agent are written only when
	 * present.
	 */
	public static void marshalInvalidActivityStateException(InvalidActivityStateException iase, Node parent,
			Element nsRoot) {

		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		Element child = doc.createElementNS(ns, prefix.concat("message")); //$NON-NLS-1$
		child.setTextContent(iase.getMessage());
		parent.appendChild(child);

		NodeState state = iase.getActivityState();
		if (state != null) {
			child = doc.createElementNS(ns, prefix.concat("activityState")); //$NON-NLS-1$
				BasicMarshaller.marshalEnum(state, child);
			parent.appendChild(child);
		}

		QualifiedAgent agent = iase.getAgent();
		if (agent != null) {
			child = doc.createElementNS(ns, prefix.concat("agent")); //$NON-NLS-1$
				SMMarshaller.marshalQualifiedAgent(agent, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * The message and the calling agent are always written; the expected agent and the expected
	 * sar are written only when non-null.
	 */
	public static void marshalWrongAgentException(WrongAgentException wae, Node parent, Element nsRoot) {

		Document doc = parent.getOwnerDocument();

		final String prefix = ELEM_NS_PRE;
		final String ns = ELEM_NS;
		nsRoot.setAttributeNS(XMLNS_NS, "xmlns:".concat(NS_ABBR), ns); //$NON-NLS-1$

		Element child = doc.createElementNS(ns, prefix.concat("message")); //$NON-NLS-1$
		child.setTextContent(wae.getMessage());
		parent.appendChild(child);

		child = doc.createElementNS(ns, prefix.concat("callingAgent")); //$NON-NLS-1$
			SMMarshaller.marshalQualifiedAgent(wae.getCallingAgent(), child, nsRoot);
		parent.appendChild(child);

		QualifiedAgent agent = wae.getExpectedAgent();
		if (null != agent) {
			child = doc.createElementNS(ns, prefix.concat("expectedAgent")); //$NON-NLS-1$
				SMMarshaller.marshalQualifiedAgent(agent, child, nsRoot);
			parent.appendChild(child);
		}

		String sar = wae.getExpectedSar();
		if (null != sar) {
			child = doc.createElementNS(ns, prefix.concat("expectedSar")); //$NON-NLS-1$
			child.setTextContent(sar);
			parent.appendChild(child);
		}

	}

}
