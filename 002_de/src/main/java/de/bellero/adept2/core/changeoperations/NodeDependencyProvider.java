/*
 * Works out, for one node of a process template, where each SYSTEM_READ system input parameter of
 * that node gets its value: either an arbitrary data element or a system data producer that writes
 * that element. getParameters collects the node's supported read parameters plus every injected
 * parameter name, and getDependencyOf resolves each name, first from the injected map, otherwise
 * by following the node's connector to a data element and then to its SYSTEM_WRITE nodes. The
 * remaining methods offer dependency types and arguments for a data type, build display labels,
 * and derive a parameter name that is free for a given dependency. Injections override normal
 * resolution until removed, and the template is searched again on every call.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_WRITE;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.OrgModelConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.Dependency.SystemDataProvider;
import de.bellero.adept2.model.processmodel.systemdata.DependencyProvider;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A dependency provider for the system input parameters of a single node of a template.
 */
public class NodeDependencyProvider implements DependencyProvider {

	/**
	 * Template in which the node was found; its data elements, connectors and writer nodes are
	 * looked up again on each resolution.
	 */
	protected Template template;

	/**
	 * Resolved once in the constructor and never null afterwards, because a missing node aborts
	 * construction.
	 */
	protected final Node node;

	/**
	 * Per-parameter-name overrides, keyed by parameter name; getDependencyOf consults them before
	 * any connector lookup, and getParameters lists their names even when the node itself has no
	 * such parameter.
	 */
	protected final Map<String, Dependency> injectedDependencies;

	/**
	 * Constructs a new {@link DependencyProvider} for the given node.
	 *
	 * @param template
	 *            the {@link Template} that contains the given node
	 * @param nodeID
	 *            ID of the node whose dependencies we want to find
	 */
	public NodeDependencyProvider(Template template, int nodeID) {
		ArgChecks.notNull(template, "template");
		this.template = template;
		injectedDependencies = new HashMap<String, Dependency>();
		node = template.getNode(nodeID);
		// An unknown node ID is rejected here with an IllegalArgumentException naming the node ID
		// and the template ID.
		if (node == null) {
			String msg = "The node #%d does not exist in the template %s!";
			msg = String.format(msg, nodeID, template.getID());
			throw new IllegalArgumentException(msg);
		}
	}



	@Override
	public ParameterRef[] getParameters() {
		// Insertion order is kept, so the node's own parameters come first and the injected names
		// follow.
		Set<ParameterRef> params = new LinkedHashSet<ParameterRef>();
		for (Parameter param : node.getSystemParameters(SYSTEM_READ)) {
			// Only INTEGER, FLOAT, STRING, DATE and the user-defined type named LocalisationData
			// are accepted; any other parameter is logged and left out, so parameterExists and
			// getParameterBindings treat it as absent.
			if (param.getDataType() == ProcessConstants.AdeptDataType.INTEGER
				|| param.getDataType() == ProcessConstants.AdeptDataType.FLOAT
				|| param.getDataType() == ProcessConstants.AdeptDataType.STRING
				|| param.getDataType() == ProcessConstants.AdeptDataType.DATE
				|| (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && "LocalisationData".equals(param.getUDTName()))) {
				params.add(new ParameterRef(param.getName(), param.getDataType(), param
					.getUDTName()));
			} else {
				String msg = "Ignoring SYSTEM_READ parameter %s of node #%d in template %s. "
					+ "Data type %s is not supported.";
				msg = String.format(msg, param.getName(), node.getID(), template.getID(),
					param.getDataType());
				LoggerTools.getLogger(DependencyProvider.class).severe(msg);
			}
		}
		for (String paramName : injectedDependencies.keySet()) {
			// The type of an injected name comes from its injected dependency, not from a node
			// parameter; since injectDependency refuses null, the lookup yields a non-null pair
			// here.
			Pair<AdeptDataType, String> complDataType = getCompleteDataTypeOf(paramName);
			AdeptDataType dataType = complDataType.getFirst();
			if (dataType == ProcessConstants.AdeptDataType.INTEGER
				|| dataType == ProcessConstants.AdeptDataType.FLOAT
				|| dataType == ProcessConstants.AdeptDataType.STRING
				|| dataType == ProcessConstants.AdeptDataType.DATE
				|| (dataType == ProcessConstants.AdeptDataType.USERDEFINED && "LocalisationData"
					.equals(complDataType.getSecond()))) {
				params.add(new ParameterRef(paramName, dataType, complDataType.getSecond()));
			} else {
				String dataTypeString;
				// For user-defined types the log names the type as well, for example "USERDEFINED
				// (SomeType)".
				if (dataType != ProcessConstants.AdeptDataType.USERDEFINED) {
					dataTypeString = dataType.toString();
				} else {
					dataTypeString = String.format("%s (%s)", dataType, complDataType.getSecond());
				}
				String msg = "Ignoring SYSTEM_READ parameter %s of node #%d in template %s. "
					+ "Data type %s is not supported.";
				msg = String.format(msg, paramName, node.getID(), template.getID(), dataTypeString);
				LoggerTools.getLogger(this).severe(msg);
			}
		}
		return params.toArray(new ParameterRef[params.size()]);
	}

	// This computes the bindings for all parameters.
	public Map<String, Dependency> getParameterBindings() {
		// Each listed parameter maps to its resolved dependency, and a value may be null when the
		// parameter cannot be resolved.
		Map<String, Dependency> bindings = new HashMap<String, Dependency>();
		for (ParameterRef paramRef : getParameters()) {
			bindings.put(paramRef.getName(), getDependencyOf(paramRef.getName()));
		}
		return bindings;
	}

	@Override
	public boolean parameterExists(String parameterName) {
		ArgChecks.notNull(parameterName, "parameterName");
		// The list is rebuilt on every call, so injected names count as existing and parameters of
		// unsupported types do not.
		for (ParameterRef ref : getParameters()) {
			if (ref.getName().equals(parameterName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Dependency getDependencyOf(String parameterName) {

		ArgChecks.notNull(parameterName, "parameterName");

		// An injected dependency wins over whatever the connector would resolve to.
		if (injectedDependencies.containsKey(parameterName)) {
			return injectedDependencies.get(parameterName);
		}

		int connectorID = node.getConnector(parameterName, SYSTEM_READ);
		// Integer.MIN_VALUE is the value this code treats as "no SYSTEM_READ connector for this
		// name".
		if (connectorID == Integer.MIN_VALUE) {
			return null;
		}

		DataElement dataElement = template.getDataElement(node.getID(), connectorID);

		if (dataElement == null) {
			return null;
		}

		// Collects the nodes that write the data element as a system parameter.
		int[] nodeIDs = template.getNodesForDataElement(dataElement.getID(), SYSTEM_WRITE);

		// With no writer or several writers, the parameter simply depends on the data element
		// itself.
		if (nodeIDs.length != 1) {
			return new Dependency(dataElement);
		} else {
			// Exactly one writer: check whether it is a system data producer
			Node prodNode = template.getNode(nodeIDs[0]);
			int prodConnectorID = template.getConnector(prodNode.getID(), dataElement.getID(),
				SYSTEM_WRITE);
			Parameter prodParam = prodNode.getSystemParameter(
				prodNode.getParameterName(prodConnectorID), SYSTEM_WRITE);
			// The single writer counts as a producer only when the identifier ID of its written
			// parameter matches a producer's; otherwise the loop ends and null is returned below.
			for (SystemDataProducer producer : SystemDataProducer.values()) {
				if (producer.getParameterProperties().getIdentifierID()
					.equals(prodParam.getIdentifierID())) {
					return new Dependency(producer, prodNode.getID(), prodNode.getName());
				}
			}
		}

		return null;
	}

	@Override
	public Pair<AdeptDataType, String> getCompleteDataTypeOf(String parameterName) {
		// Returns null for an unresolvable parameter; the second element carries a UDT name only
		// when the type is USERDEFINED and is null otherwise.
		Dependency dep = getDependencyOf(parameterName);
		if (dep == null) {
			return null;
		} else {
			String udtName = null;
			AdeptDataType dt;
			if (dep.getType() == Dependency.SystemDataProvider.ARBITRARY_DATA_ELEMENT) {
				dt = dep.getArgumentDataType();
				if (dt == ProcessConstants.AdeptDataType.USERDEFINED) {
					udtName = dep.getArgumentUdtName();
				}
			} else if (dep.getType() instanceof SystemDataProducer) {
				SystemDataProducer prod = (SystemDataProducer) dep.getType();
				dt = prod.getParameterProperties().getDataType();
				if (dt == ProcessConstants.AdeptDataType.USERDEFINED) {
					udtName = prod.getParameterProperties().getUDTName();
				}
			} else {
				throw new IllegalArgumentException("unhandled dependency type: " + dep.getType());
			}
			return new Pair<AdeptDataType, String>(dt, udtName);
		}
	}

	@Override
	public Map<Object, String> getDependencyTypes(AdeptDataType dataType, UUID identifierID) {
		ArgChecks.notNull(dataType, "dataType");
		// ARBITRARY_DATA_ELEMENT is always offered first, whatever the data type. A producer is
		// added only when its data type equals dataType and, if identifierID is given, either its
		// own identifier or its entity type identifier matches; for example, the agent entity
		// identifier admits the four *_AGENT_ID producers whose data type fits.
		// determineEntityTypeIdentifier runs for every producer before the test, so an unmapped
		// producer raises an AssertionError even if it would be filtered out.
		Map<Object, String> types = new LinkedHashMap<Object, String>();
		types.put(Dependency.SystemDataProvider.ARBITRARY_DATA_ELEMENT,
			getLabelForType(Dependency.SystemDataProvider.ARBITRARY_DATA_ELEMENT));
		for (SystemDataProducer producer : SystemDataProducer.values()) {
			UUID entityTypeIdentifier = determineEntityTypeIdentifier(producer);
			if (producer.getParameterProperties().getDataType() == dataType
				&& (identifierID == null
					|| producer.getParameterProperties().getIdentifierID().equals(identifierID) || entityTypeIdentifier
						.equals(identifierID))) {
				types.put(producer, getLabelForType(producer));
			}
		}
		return types;
	}

	@Override
	public Map<Dependency, String> getDependencyTypeArguments(Object dependencyType,
			AdeptDataType dataType, UUID identifierID) {
		ArgChecks.notNull(dataType, "dataType");
		ArgChecks.notNull(dependencyType, "dependencyType");
		if (dependencyType instanceof Dependency.SystemDataProvider) {
			Map<Dependency, String> ret = new LinkedHashMap<Dependency, String>();
			// With an identifier, the candidate elements are widened by those compliant with the
			// parameter identifier of each producer whose entity type identifier equals
			// identifierID. Elements whose identifier is IDENTIFIER_NOT_SET are then dropped.
			Set<DataElement> dataElements = ChangeOperationTools.getCompliantDataElements(template,
				dataType, identifierID, false);
			if (identifierID != null) {
				Set<SystemDataProducer> alternativeSources = new HashSet<SystemDataProducer>();
				for (SystemDataProducer producer : SystemDataProducer.values()) {
					if (determineEntityTypeIdentifier(producer).equals(identifierID)) {
						alternativeSources.add(producer);
					}
				}
				for (SystemDataProducer producer : alternativeSources) {
					Set<DataElement> moreDataElements = ChangeOperationTools.getCompliantDataElements(
						template, dataType, producer.getParameterProperties().getIdentifierID(),
						true);
					dataElements.addAll(moreDataElements);
				}
				Iterator<DataElement> it = dataElements.iterator();
				while (it.hasNext()) {
					DataElement de = it.next();
					if (de.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
						it.remove();
					}
				}
			}
			for (DataElement dataElement : dataElements) {
				Dependency dep = new Dependency(dataElement);
				ret.put(dep, getLabelForArgument(dep));
			}
			return ret;
		} else if (dependencyType instanceof SystemDataProducer) {
			// A node-produced producer yields one dependency per node returned by
			// getSavePredecessors for this node, while a start-node producer yields exactly one
			// dependency on the template's start node.
			if (Arrays.asList(SystemDataProducer.nodeProduced()).contains(dependencyType)) {
				Map<Dependency, String> ret = new LinkedHashMap<Dependency, String>();
				Set<Node> nodes = ChangeOperationTools.getSavePredecessors(template, node.getID());
				// The loop variable hides the field node; inside the loop it refers to the
				// predecessor.
				for (Node node : nodes) {
					Dependency dep = new Dependency((SystemDataProducer) dependencyType,
						node.getID(), node.getName());
					ret.put(dep, getLabelForArgument(dep));
				}
				return ret;
			} else if (Arrays.asList(SystemDataProducer.startNodeProduced()).contains(dependencyType)) {
				Map<Dependency, String> ret = new LinkedHashMap<Dependency, String>();
				Node startNode = template.getStartNode();
				Dependency dep = new Dependency((SystemDataProducer) dependencyType,
					startNode.getID(), startNode.getName());
				ret.put(dep, getLabelForArgument(dep));
				return ret;
			} else {
				throw new AssertionError("unhandled SystmDataProducer: " + dependencyType);
			}
		} else {
			throw new AssertionError("unhandled dependency type: " + dependencyType);
		}
	}

	@Override
	public Map<Dependency, String> getDependencyTypeArguments(Object dependencyType,
			AdeptDataType dataType, String udtName) {
		ArgChecks.notNull(dependencyType, "dependencyType");
		ArgChecks.notNull(dataType, "dataType");
		// Delegates with no identifier. For a user-defined data element type with a given UDT
		// name, entries whose argument UDT name differs are then removed through the key-set
		// iterator, which removes them from the returned map.
		Map<Dependency, String> ret = getDependencyTypeArguments(dependencyType, dataType, (UUID) null);
		if (dependencyType == Dependency.SystemDataProvider.ARBITRARY_DATA_ELEMENT
			&& dataType == ProcessConstants.AdeptDataType.USERDEFINED && udtName != null) {
			Iterator<Dependency> iterator = ret.keySet().iterator();
			while (iterator.hasNext()) {
				Dependency next = iterator.next();
				if (!udtName.equals(next.getArgumentUdtName())) {
					iterator.remove();
				}
			}
		}
		return ret;
	}

	/**
	 * The four agent producers map to the agent entity identifier, the four org position producers
	 * to the org position entity identifier, the staff assignment rule to the entity expression
	 * identifier, and the two date producers to their own parameter identifier; any other constant
	 * raises an AssertionError.
	 */
	private UUID determineEntityTypeIdentifier(SystemDataProducer producer) {
		switch (producer) {
		case TEMPLATE_SUPERVISOR_AGENT_ID:
		case INSTANCE_INITIATOR_AGENT_ID:
		case INSTANCE_SUPERVISOR_AGENT_ID:
		case NODE_PERFORMING_AGENT_ID:
			return EntityType.AGENT.identifierID();
		case TEMPLATE_SUPERVISOR_ORGPOSITION_ID:
		case INSTANCE_INITIATOR_ORGPOSITION_ID:
		case INSTANCE_SUPERVISOR_ORGPOSITION_ID:
		case NODE_PERFORMING_ORGPOSITION_ID:
			return EntityType.ORG_POSITION.identifierID();
		case NODE_STAFF_ASSIGNMENT_RULE:
			return OrgModelConstants.IDENTIFIER_ID_ENTITY_EXPRESSION;
		case NODE_TERMINATION_DATE:
		case INSTANCE_CREATION_DATE:
			return producer.getParameterProperties().getIdentifierID();
		}
		throw new AssertionError("unhandled SystemDataProducer: " + producer);
	}

	@Override
	public String getLabelForType(Object dependencyType) {
		if (dependencyType == null) {
			return "<none>";
		} else if (dependencyType.equals(Dependency.SystemDataProvider.ARBITRARY_DATA_ELEMENT)) {
			return Dependency.SystemDataProvider.ARBITRARY_DATA_ELEMENT.toString();
		} else if (dependencyType instanceof SystemDataProducer) {
			SystemDataProducer producer = (SystemDataProducer) dependencyType;
			return producer.getParameterProperties().getName();
		} else {
			return dependencyType.toString();
		}
	}

	@Override
	public String getLabelForArgument(Dependency dependency) {
		if (dependency == null) {
			return "<none>";
		} else {
			Object dependencyType = dependency.getType();
			String name = dependency.getArgumentName();
			if (dependencyType instanceof SystemDataProvider) {
				// An empty argument name is replaced by a placeholder, and the ID is appended, as
				// in "Order (#7)" or "<unnamed data element> (#7)".
				if (name.length() < 1) {
					name = "<unnamed data element>";
				}
				return name + " (#" + dependency.getArgumentID() + ")";
			} else if (dependencyType instanceof SystemDataProducer) {
				if (name.length() < 1) {
					name = "<unnamed node>";
				}
				return name + " (#" + dependency.getArgumentID() + ")";
			} else {
				return name;
			}
		}
	}

	@Override
	public String getLabelForTypeAndArgument(Dependency dependency) {
		if (dependency == null) {
			return "<none>";
		} else {
			// Joins the two labels, for example "<type label>: Order (#7)".
			return getLabelForType(dependency.getType()) + ": " + getLabelForArgument(dependency);
		}
	}

	@Override
	public ParameterRef getPreferredParameter(Dependency dependency) {

		ArgChecks.notNull(dependency, "dependency");

		Object depType = dependency.getType();
		AdeptDataType dataType = dependency.getArgumentDataType();
		UUID identifierID = dependency.getArgumentIdentifierID();
		String udtName = dependency.getArgumentUdtName();
		String name;

		if (depType instanceof SystemDataProvider) {
			name = dependency.getArgumentName();
		} else if (depType instanceof SystemDataProducer) {
			Parameter paramProps = ((SystemDataProducer) depType).getParameterProperties();
			name = paramProps.getName();
			// A node-produced name gets the producing node's ID appended, so the same producer
			// from node 5 gives "X-#5" and from node 6 gives "X-#6", and the two never collide.
			if (Arrays.asList(SystemDataProducer.nodeProduced()).contains(depType)) {
				name = name + "-#" + dependency.getArgumentID();
			}
		} else {
			throw new IllegalArgumentException("unhandled dependency type: " + depType);
		}

		// Prefix the name with underscores until it is free or already bound to this dependency
		for (;;) {
			Parameter param = getSystemInputParameter(name);
			if (param != null
				&& (param.getDataType() != dataType
					|| !param.getIdentifierID().equals(identifierID) || !dependency.equals(
					getDependencyOf(param.getName())))) {
				name = '_' + name;
				continue;
			}
			return new ParameterRef(name, dataType, udtName);
		}
	}

	/**
	 * Looks up only the node's SYSTEM_READ parameters and ignores injected names.
	 */
	Parameter getSystemInputParameter(String name) {
		return node.getSystemParameter(name, SYSTEM_READ);
	}

	/**
	 * Manipulates the dependency resolver: The given dependency is injected and will be used for resolution of the parameter.
	 *
	 * @param parameterName
	 *            the name of the parameter for which the given dependency should be resolved
	 * @param dependency
	 *            the {@link Dependency} that should be used, may not be <code>null</code>.
	 */
	public void injectDependency(String parameterName, Dependency dependency) {
		ArgChecks.notEmpty(parameterName, "parameterName");
		ArgChecks.notNull(dependency, "dependency");
		// Replaces any earlier injection for the same name; the name does not need to exist on the
		// node, and it will then appear in getParameters.
		injectedDependencies.put(parameterName, dependency);
	}

	/**
	 * Removes a dependency from the dependency resolver and thus restores the result of the "normal" dependency resolution.
	 *
	 * @param parameterName
	 *            the name of the parameter whose injected dependency should be removed
	 */
	public void removeInjectedDependency(String parameterName) {
		ArgChecks.notEmpty(parameterName, "parameterName");
		// Removing a name that was never injected changes nothing.
		injectedDependencies.remove(parameterName);
	}
}
