package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.ChangeOperationTools;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Builds and deploys the templates of the instance tests as a modelling client does: a null template changed through
 * the change operations (serial activities between start and end, data elements and data edges) and stored with the
 * template manager. Activities get the components shipped with the code (<code>NULL</code>, the form pass-through) and
 * the GUI context <code>NullContext</code> (so the automatic client executes those of the system agent).
 */
public final class InstanceTestTemplates
{
	/** The staff assignment rule of the activities the automatic client (agent system, org position -2) executes. */
	public static final String				SYSTEM_RULE	= "Agent(userName='system')";

	private final AdministrationService		service;
	private final SessionToken				session;
	private final ProcessModelFactory		pmf;
	private final ChangeableTemplate		template;
	/**
	 * Keyed by activity name in insertion order. Since each activity goes in just before the end
	 * node, this order is also the order of the activities in the graph.
	 */
	private final Map<String, Node>			nodes		= new LinkedHashMap<String, Node>();
	private final Map<String, DataElement>	data		= new LinkedHashMap<String, DataElement>();

	private InstanceTestTemplates(AdministrationService service, SessionToken session, String name)
	{
		this.service = service;
		this.session = session;
		this.pmf = service.getProcessModelFactory();
		// The null template is created for the supervisor at org position -1. The transaction
		// opened next stays open through every change and is closed only in deploy.
		this.template = (ChangeableTemplate) pmf.createNullTemplate(QualifiedAgent.create(-1, "supervisor", -1, "supervisor"));
		template.startTransaction();
		template.setName(name);
		template.setProcessType(name);
		template.setVersion("1");
	}

	/**
	 * Starts a template.
	 * 
	 * @param service
	 *            the client service
	 * @param session
	 *            the session of the modeller
	 * @param name
	 *            name and process type of the template
	 * @return the builder
	 */
	public static InstanceTestTemplates template(AdministrationService service, SessionToken session, String name)
	{
		return new InstanceTestTemplates(service, session, name);
	}

	/**
	 * A parameter of a form activity, connected to the data element of its name or of another name.
	 */
	public static final class Param
	{
		/**
		 * dataElement equals name unless one of the three-argument factories gave another data
		 * element.
		 */
		final String		name, dataElement;
		final AdeptDataType	type;
		final AccessType	access;

		private Param(String name, AdeptDataType type, String dataElement, AccessType access)
		{
			this.name = name;
			this.type = type;
			this.dataElement = dataElement;
			this.access = access;
		}
	}

	/** @return an input parameter reading the data element of its name */
	public static Param in(String name, AdeptDataType type)
	{
		return new Param(name, type, name, AccessType.READ);
	}

	/** @return an input parameter reading the given data element */
	public static Param in(String name, AdeptDataType type, String dataElement)
	{
		return new Param(name, type, dataElement, AccessType.READ);
	}

	/** @return an output parameter writing the data element of its name */
	public static Param out(String name, AdeptDataType type)
	{
		return new Param(name, type, name, AccessType.WRITE);
	}

	/** @return an output parameter writing the given data element */
	public static Param out(String name, AdeptDataType type, String dataElement)
	{
		return new Param(name, type, dataElement, AccessType.WRITE);
	}

	/**
	 * Appends an activity of the component <code>NULL</code> (no data) before the end node.
	 * 
	 * @param name
	 *            the name of the activity
	 * @param staffAssignmentRule
	 *            the staff assignment rule
	 * @return this builder
	 */
	public InstanceTestTemplates activity(String name, String staffAssignmentRule)
	{
		return activity(name, staffAssignmentRule, nullActivity(name));
	}

	/**
	 * @param name
	 *            the name of the activity
	 * @return an activity of the component <code>NULL</code> (no data)
	 */
	public Activity nullActivity(String name)
	{
		// The component name "NULL" and the implementation class differ here. The form and mail
		// components pass their component name as both.
		return component("NULL", "de.bellero.adept2.core.runtimemanager.components.NullComponent", null, name, Set.of(), Set.of());
	}

	/**
	 * Appends an activity of the component <code>de.bellero.form.GeneratedForm</code> before the end node, its
	 * parameters connected to their data elements (created on their first use).
	 * 
	 * @param name
	 *            the name of the activity
	 * @param staffAssignmentRule
	 *            the staff assignment rule
	 * @param params
	 *            its parameters
	 * @return this builder
	 */
	public InstanceTestTemplates form(String name, String staffAssignmentRule, Param... params)
	{
		return component("de.bellero.form.GeneratedForm", null, name, staffAssignmentRule, params);
	}

	/**
	 * Appends an activity of the system component <code>de.bellero.mail.SendMail</code> before the end node, its
	 * parameters connected as those of {@link #form}.
	 * 
	 * @param name
	 *            the name of the activity
	 * @param staffAssignmentRule
	 *            the staff assignment rule
	 * @param params
	 *            its parameters (<code>MailTo</code>, <code>MailSubject</code>, ...)
	 * @return this builder
	 */
	public InstanceTestTemplates sendMail(String name, String staffAssignmentRule, Param... params)
	{
		return component("de.bellero.mail.SendMail", new byte[0], name, staffAssignmentRule, params);
	}

	/**
	 * Each Param goes to the input set if it is READ, and to the output set otherwise. The same
	 * parameters are then connected by data edges, and a data element is created the first time a
	 * name is used.
	 */
	private InstanceTestTemplates component(String ecName, byte[] systemComponent, String name, String staffAssignmentRule, Param... params)
	{
		Set<ProcessModelParameter> in = new HashSet<ProcessModelParameter>(), out = new HashSet<ProcessModelParameter>();
		for (Param p : params)
			(AccessType.READ == p.access ? in : out).add(parameter(p.name, p.type));
		// The activity must be appended first: the data edges below look the node up in nodes by
		// name, and that lookup fails for a name not yet added.
		activity(name, staffAssignmentRule, component(ecName, ecName, systemComponent, name, in, out));
		for (Param p : params)
			InsertDataEdge.performOperation(session, template, template.getNode(nodes.get(name).getID()), dataElement(p.dataElement, p.type),
					parameter(p.name, p.type), p.access);
		return this;
	}

	/**
	 * Appends an activity before the end node.
	 * 
	 * @param name
	 *            the name of the activity
	 * @param staffAssignmentRule
	 *            the staff assignment rule
	 * @param ebp
	 *            the executable business process (an activity or a sub-process)
	 * @return this builder
	 */
	public InstanceTestTemplates activity(String name, String staffAssignmentRule, ExecutableBusinessProcess ebp)
	{
		return activity(name, staffAssignmentRule, ebp, null);
	}

	/**
	 * Appends an activity with plug-in data before the end node: a node is inserted and the executable business process
	 * assigned to it (its parameters are connected later, see {@link #data}).
	 * 
	 * @param name
	 *            the name of the activity
	 * @param staffAssignmentRule
	 *            the staff assignment rule
	 * @param ebp
	 *            the executable business process (an activity or a sub-process)
	 * @param pluginData
	 *            the plug-in data of the node by plug-in ID (e.g. <code>EscalationData</code>), or <code>null</code>
	 * @return this builder
	 */
	public InstanceTestTemplates activity(String name, String staffAssignmentRule, ExecutableBusinessProcess ebp, Map<String, PluginData> pluginData)
	{
		Map<String, Set<String>> supported = null == pluginData ? null : Map.of("test", pluginData.keySet());
		// Plug-in IDs are declared as supported under "test" only when plug-in data is given.
		// Without it the node declares no supported plug-ins.
		Node node = pmf.createNode(Integer.MIN_VALUE, name, "", staffAssignmentRule, null, false, null, null, null, null, null, supported, pluginData,
				null);
		Node end = template.getEndNode();
		// The end node's first control predecessor is taken. In this serial chain that is start
		// for the first activity and the last appended activity afterwards, so the new node lands
		// at the tail.
		Node pred = template.getNode(template.getPredByEdgeType(end.getID(), EdgeType.ET_CONTROL)[0]);
		node = InsertNode.performOperation(session, template, node, pred, end);
		// Every READ and WRITE parameter of the process is marked CONNECT_LATER. Its data edge is
		// added afterwards, by component or data.
		Map<AccessType, Map<ProcessModelParameter, DataMappingType>> later = new HashMap<AccessType, Map<ProcessModelParameter, DataMappingType>>();
		for (AccessType access : new AccessType[] { AccessType.READ, AccessType.WRITE })
		{
			Map<ProcessModelParameter, DataMappingType> m = new HashMap<ProcessModelParameter, DataMappingType>();
			for (ProcessModelParameter p : ebp.getParameters(access))
				m.put(p, DataMappingType.CONNECT_LATER);
			later.put(access, m);
		}
		AssignExecutableBusinessProcess.performOperation(session, template, node, ebp, later, new HashMap<AccessType, Map<ProcessModelParameter, Integer>>());
		// Activity names must be unique within a template. A second activity of the same name
		// replaces the map entry but keeps the first one's position, so activityIDs and data would
		// then reach only the later node.
		nodes.put(name, template.getNode(node.getID()));
		return this;
	}

	private Activity component(String ecName, String implementationClass, byte[] systemComponent, String name, Set<ProcessModelParameter> in,
			Set<ProcessModelParameter> out)
	{
		// every attribute as the executable component describes it (the runtime registry overrides by origin)
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new EnumMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType>(
				LocallyOverrideableActivityAttribute.class);
		for (LocallyOverrideableActivityAttribute a : LocallyOverrideableActivityAttribute.values())
			origins.put(a, ActivityModelEntityType.ECD);
		// Each call gets a fresh random UUID, so two activities built with the same name are still
		// distinct activities.
		return pmf.createActivity(UUID.randomUUID(), ecName, null, null, name, null, implementationClass, null, ClassLoaderUsage.PLATFORM, systemComponent, "NullContext",
				new ExecutionControlProperties(true, false, false), false, false, null, origins, null, null, ParameterChangePolicy.NO_CHANGES, in, out, null,
				null);
	}

	private ProcessModelParameter parameter(String name, AdeptDataType type)
	{
		return pmf.createProcessModelParameter(name, null, type, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, false, null, null, null,
				null);
	}

	private DataElement dataElement(String name, AdeptDataType type)
	{
		// Only the first use of a name creates and inserts the data element. A later use with
		// another type gets the existing element, which keeps its first type.
		return data.computeIfAbsent(name,
				n -> InsertDataElement.performOperation(session, template, ChangeOperationTools.createSimpleDataElementObject(session, n, type)));
	}

	/**
	 * Lets a node (an activity or <code>"start"</code>, which makes it an input parameter of the template) access a data
	 * element, created on its first use.
	 * 
	 * @param node
	 *            the name of the activity or <code>"start"</code> / <code>"end"</code>
	 * @param dataElement
	 *            the name of the data element
	 * @param type
	 *            its type
	 * @param access
	 *            READ or WRITE
	 * @return this builder
	 */
	public InstanceTestTemplates data(String node, String dataElement, AdeptDataType type, AccessType access)
	{
		DataElement de = dataElement(dataElement, type);
		// "start" and "end" are reserved here, so an activity with either name cannot be
		// addressed. An unknown activity name fails on the nodes lookup.
		Node n = "start".equals(node) ? template.getStartNode() : "end".equals(node) ? template.getEndNode() : template.getNode(nodes.get(node).getID());
		InsertDataEdge.performOperation(session, template, n, de, access);
		return this;
	}

	/**
	 * Deploys the template, released and instantiable on top level by the system agent (the agent of the consoles and of
	 * the tests' platform session).
	 * 
	 * @return the ID of the template
	 */
	public UUID deploy()
	{
		return deploy(true, TemplateUsage.NO_SUBPROCESS, SYSTEM_RULE);
	}

	/**
	 * Deploys the template, released and instantiable on top level by the agents of the starter rule.
	 * 
	 * @param starterRule
	 *            who may start instances
	 * @return the ID of the template
	 */
	public UUID deploy(String starterRule)
	{
		return deploy(true, TemplateUsage.NO_SUBPROCESS, starterRule);
	}

	/**
	 * Deploys the template.
	 * 
	 * @param instantiable
	 *            whether the template is usable (and instances may be created) on top level
	 * @param subprocessUsage
	 *            how it may be used as a sub-process
	 * @return the ID of the template
	 */
	public UUID deploy(boolean instantiable, TemplateUsage subprocessUsage)
	{
		return deploy(instantiable, subprocessUsage, SYSTEM_RULE);
	}

	private UUID deploy(boolean instantiable, TemplateUsage subprocessUsage, String starterRule)
	{
		// All changes must come before deploy, because this closes the transaction the constructor
		// opened. The ID is read and the template stored only afterwards.
		template.endTransaction();
		UUID id = template.getID();
		// Any usage other than NO_SUBPROCESS makes the template usable as a sub-process.
		boolean sp = TemplateUsage.NO_SUBPROCESS != subprocessUsage;
		String c = "test";
		// a released template is instantiable on top level if it is usable there
		TemplateStatus status = pmf.createTemplateStatus(id, TemplateBuildtimeState.RELEASED, subprocessUsage, instantiable, true, c, false, c, false, c,
				instantiable, c, sp, c, true, c, true, c, true, c, true, c, starterRule);
		CheckReport report = service.getProcessManager().getTemplateManager().storeNewTemplate(session, template, status, new Locale[] { Locale.ROOT });
		// Only FAILURE aborts the deployment. A report with lesser findings still deploys and
		// returns the ID.
		if (CheckReport.ResultType.FAILURE == report.getCheckResult())
			throw new IllegalStateException("The template has not been deployed: " + report);
		return id;
	}

	/**
	 * @param name
	 *            the name of a data element
	 * @return its ID
	 */
	public int dataElementID(String name)
	{
		// Only names already used by form, sendMail or data are known; an unknown name fails here.
		return data.get(name).getID();
	}

	/**
	 * @return the IDs of the activities in their order
	 */
	public List<Integer> activityIDs()
	{
		return nodes.values().stream().map(Node::getID).toList();
	}

	// ============================== waiting for the asynchronous steps

	/**
	 * Waits up to 60 s for a value (items are distributed, activities executed and instances proceed asynchronously).
	 * 
	 * @param value
	 *            gives the value, <code>null</code> while there is none
	 * @return the value
	 */
	public static <T> T await(Supplier<T> value)
	{
		// The supplier is called before the deadline is checked. A value that appears during the
		// last sleep is still returned, and polling every 100 ms gives about 600 tries.
		long end = System.currentTimeMillis() + 60_000;
		while (true)
		{
			T ret = value.get();
			if (null != ret)
				return ret;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ie)
			{
				// An interruption fails the test instead of being swallowed.
				throw new AssertionError(ie);
			}
		}
	}

	/**
	 * Waits for the execution status of an instance.
	 * 
	 * @param service
	 *            the client service
	 * @param session
	 *            a session
	 * @param instanceID
	 *            the instance
	 * @param status
	 *            the status awaited
	 */
	public static void awaitStatus(AdministrationService service, SessionToken session, UUID instanceID, InstanceExecutionStatus status)
	{
		// A matching status becomes non-null and ends the wait. Any other status maps to null and
		// keeps await polling until its 60 s limit.
		await(() -> status == service.getProcessManager().getInstanceManager().getInstanceStatus(session, instanceID).getExecutionStatus() ? status : null);
	}
}
