package de.bellero.adept2.xml1.model.datamanagement;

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
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for marshalling input containers, instance data
 * containers and indexed access data containers to XML representation.
 * 
 */
public class DTMMarshaller
{

	/**
	 * Marshals the given input data container.
	 * 
	 * @param idc
	 *            Input data container to be marshalled.
	 * @param parent
	 *            Head node of the XML DOM structure.
	 * @param nsRoot
	 *            Root node of the XML DOM structure.
	 */
	public static void marshalInputDataContainer(InputDataContainer idc, Node parent, Element nsRoot)
	{
		// Only memory-based containers are supported. Any other implementation fails with a
		// RuntimeException before anything is written to the document.
		if (!(idc instanceof AbstractMemoryBasedDataContainer))
			throw new RuntimeException("At the moment we could only marshal "
					+ "data containers based on the AbstractMemoryBasedDataContainer!");

		Document doc = parent.getOwnerDocument();

		// The dtm prefix is declared on the namespace root. Setting the same declaration again in
		// every method just overwrites it, so each method can be called on its own.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dtm",
				"http://bellero.de/adept2/xml1/model/datamanagement");

		AbstractMemoryBasedDataContainer adc = (AbstractMemoryBasedDataContainer) idc;

		Map<String, ProcessConstants.AdeptDataType> inParamTypes = adc.getInputParameterTypes();
		// With no input parameters no inputParameters element is written at all, rather than an
		// empty one.
		if (0 < inParamTypes.size()) //if there are no input parameters, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "inputParameters");
			CMNMarshaller.marshalParameterValues(inParamTypes, adc.getNullInputParameters(),
												adc.getInputParameterValues(), child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Marshals the given data container.
	 * 
	 * @param session
	 *            session token.
	 * @param dc
	 *            data container to be marshalled.
	 * @param parent
	 *            head node of the XML DOM structure
	 * @param nsRoot
	 *            root node of the XML DOM structure
	 */
	public static void marshalDataContainer(SessionToken session, DataContainer dc, Element parent, Element nsRoot)
	{
		// Only memory-based containers are supported; other implementations fail before anything
		// is written.
		if (!(dc instanceof AbstractMemoryBasedDataContainer))
			throw new RuntimeException("At the moment we could only marshal data " + "containers based on the "
					+ "AbstractMemoryBasedDataContainer!");

		// Instance data containers get only their parameter and attribute parts, with no xsi:type
		// and none of the container fields below.
		if (dc instanceof InstanceDataContainer)
			marshalInstanceDataContainer((InstanceDataContainer) dc, parent, nsRoot);
		else
		{
			Document doc = parent.getOwnerDocument();

			nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dtm",
					"http://bellero.de/adept2/xml1/model/datamanagement");
			// The xsi:type attribute marks the element as a full DataContainer, so a reader can
			// tell it from a bare instance container written by the branch above.
			parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
								"dtm" + ':' + "DataContainer");

			// The cast selects the protected overload that writes the shared parameter and
			// attribute parts. The readOnly, ID, node and session elements are then appended after
			// those parts.
			marshalInstanceDataContainer((AbstractMemoryBasedDataContainer) dc, parent, nsRoot);

			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "readOnly");
			BasicMarshaller.marshalBoolean(dc.isReadOnly(), child);
			parent.appendChild(child);

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
										"dtm" + ':' + "instanceID");
			BasicMarshaller.marshalUUID(dc.getInstanceID(), child);
			parent.appendChild(child);

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
										"dtm" + ':' + "nodeID");
			BasicMarshaller.marshalInteger(dc.getNodeID(), child);
			parent.appendChild(child);

			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
										"dtm" + ':' + "nodeIteration");
			BasicMarshaller.marshalInteger(dc.getNodeIteration(), child);
			parent.appendChild(child);

			// A null savepoint name asks for the current session state. When no state is returned,
			// no currentSessionState element is written.
			byte[] sessionState = dc.restoreSessionState(session, null);
			if (sessionState != null)
			{
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "currentSessionState");
				BasicMarshaller.marshalByteArray(sessionState, child);
				parent.appendChild(child);
			}

			List<String> savepoints = dc.getSavepoints(session);
			// Both a null and an empty savepoint list result in no savepoints element.
			if (savepoints != null && savepoints.size() > 0)
			{
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "savepoints");
				marshalSavepoints(session, savepoints, dc, child, nsRoot);
				parent.appendChild(child);
			}
		}
	}

	/**
	 * Marshals savepoints.
	 * 
	 * @param session
	 *            session token.
	 * @param savepoints
	 *            savepoints to be marshalled.
	 * @param dc
	 *            data container.
	 * @param parent
	 *            head node of the XML DOM structure
	 * @param nsRoot
	 *            root node of the XML DOM structure
	 */
	protected static void marshalSavepoints(SessionToken session, List<String> savepoints, DataContainer dc,
			Element parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dtm",
				"http://bellero.de/adept2/xml1/model/datamanagement");

		// Savepoints are written in list order, one savepoint element each. Every savepoint always
		// contains its name, even when it has no values and no session state.
		for (String sp : savepoints)
		{
			Element savepoint = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
													"dtm" + ':' + "savepoint");
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
												"dtm" + ':' + "name");
			child.setTextContent(sp);
			savepoint.appendChild(child);

			// The types are fetched for every savepoint, while the values are looked up by
			// savepoint name.
			Map<String, ProcessConstants.AdeptDataType> types = dc.getUnsavedTypes();
			Map<String, Serializable> values = dc.getUnsavedValues(sp);
			// When the savepoint has no unsaved values, its outputParameters element is left out.
			if (values != null && values.size() > 0)
			{
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "outputParameters");
				CMNMarshaller.marshalParameterValues(types, values, child, nsRoot);
				savepoint.appendChild(child);
			}

			// The session state here is the one stored for this savepoint, not the current one.
			byte[] sessionState = dc.restoreSessionState(session, sp);
			if (sessionState != null)
			{
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "sessionState");
				BasicMarshaller.marshalByteArray(sessionState, child);
				savepoint.appendChild(child);
			}

			parent.appendChild(savepoint);
		}
	}

	/**
	 * Marshals instance-specific part of the given data container.
	 * 
	 * @param dc
	 *            data container to be marshalled.
	 * @param parent
	 *            head node of the XML DOM structure.
	 * @param nsRoot
	 *            root node of the XML DOM structure.
	 */
	protected static void marshalInstanceDataContainer(AbstractMemoryBasedDataContainer dc, Node parent, Element nsRoot)
	{
		// The parent may be any DOM node; the elements are created through its owner document.
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dtm",
				"http://bellero.de/adept2/xml1/model/datamanagement");

		Map<String, ProcessConstants.AdeptDataType> inParamTypes = dc.getInputParameterTypes();
		if (0 < inParamTypes.size()) //if there are no input parameters, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "inputParameters");
			CMNMarshaller.marshalParameterValues(inParamTypes, dc.getNullInputParameters(),
												dc.getInputParameterValues(), child, nsRoot);
			parent.appendChild(child);
		}

		// With no output parameter types the outputParameters element is skipped, even if values
		// exist.
		Map<String, ProcessConstants.AdeptDataType> outParamTypes = dc.getOutputParameterTypes();
		if (0 < outParamTypes.size()) //if there are no output parameters, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
					"dtm" + ':' + "outputParameters");
			CMNMarshaller.marshalParameterValues(outParamTypes, dc.getIgnoredOutputParameters(),
												dc.getOutputParameterValues(), child, nsRoot);
			parent.appendChild(child);
		}

		// User attributes are written as a string map, and only when there is at least one.
		Map<String, String> userAttributes = dc.getUserAttributes();
		if (0 < userAttributes.size()) //if there are no instance user attributes, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "userAttributes");
			BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Marshals the given instance data container.
	 * 
	 * @param idc
	 *            data container to be marshalled.
	 * @param parent
	 *            head node of the XML DOM structure
	 * @param nsRoot
	 *            root node of the XML DOM structure
	 */
	public static void marshalInstanceDataContainer(InstanceDataContainer idc, Node parent, Element nsRoot)
	{
		// This public entry point checks the type first and then delegates to the protected
		// overload, so both paths write identical content.
		if (!(idc instanceof AbstractMemoryBasedDataContainer))
			throw new RuntimeException("At the moment we could only marshal "
					+ "data containers based on the AbstractMemoryBasedDataContainer!");

		marshalInstanceDataContainer((AbstractMemoryBasedDataContainer) idc, parent, nsRoot);
	}

	/**
	 * Marshals the given IndexedAccessDataContainers.
	 * 
	 * @param iadc
	 *            container to be marshalled.
	 * @param parent
	 *            head node of the XML DOM structure.
	 * @param nsRoot
	 *            root node of the XML DOM structure.
	 */
	public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent, Element nsRoot)
	{
		// Only the default implementation is supported; other indexed containers fail before
		// anything is written.
		if (!(iadc instanceof DefaultIndexedAccessDataContainer))
			throw new RuntimeException("At the moment we could only marshal indexed "
					+ "access data containers based on the " + "DefaultIndexedAccessDataContainer!");

		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dtm",
				"http://bellero.de/adept2/xml1/model/datamanagement");

		DefaultIndexedAccessDataContainer diadc = (DefaultIndexedAccessDataContainer) iadc;

		// Each of the following optional parts is written only when non-empty, so a reader must
		// treat a missing element as an empty set or map.
		Set<String> indexedInputParameter = diadc.getIndexedInputParameter();
		if (0 < indexedInputParameter.size()) //if there are no indexed input parameters, we don't marshal this part
												//at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "indexedInParams");
			BasicMarshaller.marshalStringList(indexedInputParameter, child, nsRoot);
			parent.appendChild(child);
		}

		Set<String> optIndexedInputParameter = diadc.getOptionalIndexedInputParameter();
		if (0 < optIndexedInputParameter.size()) //if there are no optional indexed input parameters, we don't
													//marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "optionalIndexedInParams");
			BasicMarshaller.marshalStringList(optIndexedInputParameter, child, nsRoot);
			parent.appendChild(child);
		}

		Map<String, String> outParamUdtNames = diadc.getOutputParameterUdtNames();
		if (0 < outParamUdtNames.size()) //if there are no output parameters, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "outParamUdtNames");
			BasicMarshaller.marshalStringMap(outParamUdtNames, child, nsRoot);
			parent.appendChild(child);
		}

		Set<String> mandOutputParameter = diadc.getMandatoryOutputParameter();
		if (0 < mandOutputParameter.size()) //if there are no mandatory output parameters, we don't marshal this part
											//at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "mandatoryOutParams");
			BasicMarshaller.marshalStringList(mandOutputParameter, child, nsRoot);
			parent.appendChild(child);
		}

		Map<String, UDTValue> outParamValues = diadc.getOutputParameterValues();
		if (0 < outParamValues.size()) //if there are no output parameters, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "outputParams");
			// Every output value here is a UDTValue, so each name is mapped to USERDEFINED to
			// build the type map the parameter marshaller needs.
			Map<String, ProcessConstants.AdeptDataType> paramTypes = new HashMap<String, ProcessConstants.AdeptDataType>(
					outParamValues.size());
			for (String paramName : outParamValues.keySet())
				paramTypes.put(paramName, ProcessConstants.AdeptDataType.USERDEFINED);
			CMNMarshaller.marshalParameterValues(paramTypes, outParamValues, child, nsRoot);
			parent.appendChild(child);
		}

		// The validated array is always written, unlike the optional parts above.
		boolean[] validated = diadc.getValidated();
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "validated");
		BasicMarshaller.marshalBooleanArray(validated, child, nsRoot);
		parent.appendChild(child);
	}

	/**
	 * Marshals the given InvalidDataContainerException.
	 * 
	 * @param idce
	 *            InvalidDataContainerException to be marshalled.
	 * @param parent
	 *            head node of the XML DOM structure.
	 * @param nsRoot
	 *            root node of the XML DOM structure.
	 */
	public static void marshalInvalidDataContainerException(InvalidDataContainerException idce, Node parent,
			Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + "dtm",
				"http://bellero.de/adept2/xml1/model/datamanagement");

		// Each field of the exception is optional. Null marks a missing name or instance ID, and
		// Integer.MIN_VALUE marks a missing node ID or iteration.
		if (idce.getInvalidParameterName() != null) //if there are none, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "invalidParameterName");
			child.setTextContent(idce.getInvalidParameterName());
			parent.appendChild(child);
		}

		if (idce.getInstanceID() != null) //if there are none, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "instanceID");
			BasicMarshaller.marshalUUID(idce.getInstanceID(), child);
			parent.appendChild(child);
		}

		if (idce.getNodeID() != Integer.MIN_VALUE) //if there are none, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "nodeID");
			BasicMarshaller.marshalInteger(idce.getNodeID(), child);
			parent.appendChild(child);
		}

		if (idce.getNodeIteration() != Integer.MIN_VALUE) //if there are none, we don't marshal this part at all
		{
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/datamanagement",
											"dtm" + ':' + "nodeIteration");
			BasicMarshaller.marshalInteger(idce.getNodeIteration(), child);
			parent.appendChild(child);
		}

	}

}
