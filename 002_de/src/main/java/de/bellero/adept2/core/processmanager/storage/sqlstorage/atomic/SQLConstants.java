/*
 * Gathers the table names, column lists, zero-based result positions, numeric type codes and fetch
 * sizes that the SQL storage layer uses to save and load process templates and instances.
 * Process-manager table names are static and always carry the fixed PM prefix. The repository
 * table names are instance fields built in the constructor from a prefix the caller chooses, so
 * one object exists per prefix and every object shares the static members. Each COL_*_ALL array
 * lists the columns of a full row in a fixed order, and each IDX_* group gives the zero-based
 * position of a column in its matching array, so the two must be edited together. Wherever a *_PK,
 * *_PARENT_ID and *_ID triple exists, the key holds exactly the parent columns plus the entry's
 * own columns, though not always in that order.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

/**
 * Class holding SQL constants which are used to save processes as well as instances.
 *
 */
public final class SQLConstants {

	/**
	 * Every identifier in this schema is stored as a High/Low column pair. These two literals
	 * equal the first entries of COL_TEMPLATE_PK and COL_INSTANCE_ID, but those arrays repeat the
	 * text instead of referring to these fields, so renaming a column means editing both places.
	 */
	public static final String	ID_HIGH		= "IDHigh";
	public static final String	ID_LOW		= "IDLow";

	/**
	 * A compile-time constant, so every String.format initializer below sees "PM" wherever it sits
	 * in the class; for example "%sInstance" becomes "PMInstance". It is package-private, so code
	 * outside this package cannot read it and only sees the finished names.
	 */
	static final String PREFIX_PROCESS_MANAGER			= "PM";
	/**
	 * Becomes part of a table name only if a caller passes it to the constructor; new
	 * SQLConstants(PREFIX_PROCESS_REPOSITORY) gives TABLE_TEMPLATE the value "PR_Template" and
	 * TABLE_NODE the value "PR_Node".
	 */
	public static final String	PREFIX_PROCESS_REPOSITORY	=	"PR_";

	// Process manager tables
	public static final String 	TABLE_PM_INSTANCE  		 	= String.format("%sInstance", 	 			 	PREFIX_PROCESS_MANAGER);
	/**
	 * Formats to "PMParentEBPInstanceReference", the same string
	 * TABLE_PARENT_EBP_INSTANCE_REFERENCE gets further down, so both names address one table. Only
	 * this public copy can be reached from outside the package.
	 */
	public static final String 	TABLE_PM_PARENT_EBP_INSTANCE_REFERENCE	= String.format("%sParentEBPInstanceReference",	 	PREFIX_PROCESS_MANAGER);
	/**
	 * The PM copies of the EBP, sub-process and activity tables use the same suffixes the
	 * constructor gives TABLE_EBP, TABLE_SUBPROCESS and TABLE_ACTIVITY. They differ from the
	 * repository tables only by prefix, for example "PMActivity" against "PR_Activity" when the
	 * constructor gets "PR_", so the two sets stay apart only while that prefix is not "PM".
	 */
	public static final String 	TABLE_PM_EBP    		 	= String.format("%sExecutableBusinessProcess", PREFIX_PROCESS_MANAGER);
	public static final String 	TABLE_PM_SUBPROCESS    		 	= String.format("%sSubProcess", 	   		 	PREFIX_PROCESS_MANAGER);
	public static final String 	TABLE_PM_ACTIVITY    		 	= String.format("%sActivity", 	   		 			PREFIX_PROCESS_MANAGER);
	/**
	 * Formats to "PMInstancePlugins". The COL_INSTANCEPLUGINS_* arrays of the same name key plugin
	 * rows by the InstanceLogIDHigh/Low pair, not by an instance ID pair.
	 */
	static final String			TABLE_INSTANCE_PLUGINS			= String.format("%sInstancePlugins", 		 PREFIX_PROCESS_MANAGER);
	/**
	 * Formats to "PMLWPInstance". The COL_LWPINSTANCE_* arrays and IDX_LWPINSTANCE_* positions
	 * further down describe its key, its parent key and its full row.
	 */
	static final String			TABLE_LWP_INSTANCE				= String.format("%sLWPInstance",			 PREFIX_PROCESS_MANAGER);

	// Table names for the process manager ONLY
	static final String	TABLE_NODE_INSTANCE_DATA_RUNTIME_URIS					= String.format("%sNIDRunManURIs",  				PREFIX_PROCESS_MANAGER);
	/**
	 * Suffixes in this group are partly abbreviated. The runtime-URI table above formats to
	 * "PMNIDRunManURIs", while the data table itself keeps its full name, "PMNodeInstanceData", so
	 * copy the suffix from the format string, not from the field name.
	 */
	static final String	TABLE_NODE_INSTANCE_DATA											= String.format("%sNodeInstanceData",            	PREFIX_PROCESS_MANAGER);
	/**
	 * The runtime and execution URI tables differ only by "Run" against "Ex" inside the suffix,
	 * giving "PMEBPInstRefRunManURIs" and "PMEBPInstRefExManURIs".
	 */
	static final String	TABLE_EBP_INSTANCE_REFERENCE_RUNTIME_URIS				= String.format("%sEBPInstRefRunManURIs",   	PREFIX_PROCESS_MANAGER);
	static final String	TABLE_EBP_INSTANCE_REFERENCE_EXECUTION_URIS		= String.format("%sEBPInstRefExManURIs",   	PREFIX_PROCESS_MANAGER);
	/**
	 * Builds the same string as TABLE_PM_PARENT_EBP_INSTANCE_REFERENCE. If one suffix is changed
	 * and the other is not, the two names point at different tables.
	 */
	static final String	TABLE_PARENT_EBP_INSTANCE_REFERENCE							= String.format("%sParentEBPInstanceReference",	PREFIX_PROCESS_MANAGER);

	/**
	 * Formats to "PMInstanceUserAttributes". Going by COL_INSTANCEUSERATTRIBUTES_PK, each row is
	 * keyed by an instance log ID pair plus a UAKey.
	 */
	static final String	TABLE_INSTANCE_UA						= String.format("%sInstanceUserAttributes", 	 PREFIX_PROCESS_MANAGER);
	/**
	 * Locks and status are keyed by InstanceIDHigh/Low in COL_INSTANCELOCKS_PK and
	 * COL_INSTANCESTATUS_PK. Most other instance tables use InstanceLogIDHigh/Low, so the caller
	 * has to supply the matching one of the two ID pairs.
	 */
	static final String	TABLE_INSTANCE_LOCKS					= String.format("%sInstanceLocks",          	 PREFIX_PROCESS_MANAGER);
	static final String	TABLE_INSTANCE_STATUS					= String.format("%sInstanceStatus",				 PREFIX_PROCESS_MANAGER);
	/**
	 * Must stay below TABLE_PM_INSTANCE. Java rejects a static initializer that reads a
	 * later-declared static field by its simple name, so moving this line up stops the class
	 * compiling.
	 */
	static final String	TABLE_INSTANCE								=	TABLE_PM_INSTANCE;

	// Helping tables to store things
	static final String	TABLE_ENQUIRY											= String.format("%sEnquiry", 							PREFIX_PROCESS_MANAGER);
	/**
	 * Formats to "PMEnquiryQualifiedAgents". Its key, COL_ENQUIRYQUALIFIEDAGENTS_PK, extends the
	 * enquiry key with AgentID, OrgPosID and Type.
	 */
	static final String	TABLE_ENQUIRY_QA									= String.format("%sEnquiryQualifiedAgents", PREFIX_PROCESS_MANAGER);
	/**
	 * This suffix is shorter than the field name: it formats to "PMInstanceTerminationURIs",
	 * without "Callback".
	 */
	static final String	TABLE_INSTANCE_TERMINATION_CALLBACK_URIS = String.format("%sInstanceTerminationURIs", 	PREFIX_PROCESS_MANAGER);
	static final String	VIEW_ALL_TEMPLATE_REFERENCES 			= String.format("%sAllTemplateReferences", PREFIX_PROCESS_MANAGER);


	// Process repository tables
	public final String	TABLE_TEMPLATE;

	/**
	 * Each repository name is a blank final that the constructor sets exactly once from its
	 * prefix. Java requires every such field to be definitely assigned there, so a new field needs
	 * a matching line in the constructor or the class no longer compiles. Only the public ones are
	 * visible outside the package.
	 */
	public final String	TABLE_TEMPLATESTATUS;
	final String	TABLE_TEMPLATE_UA;
	final String	TABLE_TEMPLATE_PLUGINS;
	final String	TABLE_TEMPLATE_LOCKS;
	public final String TABLE_TEMPLATE_CONFIGURATION;
	public final String TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION;
	/**
	 * Field names and table strings follow no single rule. This field formats to prefix +
	 * "TemplateConfDescRestriction", so read the constructor for the real name before writing SQL
	 * by hand.
	 */
	final String	TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION;
	final String	TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA;
	final String	TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS;
	final String	TABLE_DATA_ELEMENT_PLUGINS;

	final String	TABLE_NODE_PLUGINS;
	public final String	TABLE_PARAMETER_PLUGINS;
	public final String	TABLE_PARAMETER_UA;
	public final String	TABLE_PARAMETER_CONFIGURATION;

	final String	TABLE_DECISION_ACTIVITY_STATEMENT;
	/**
	 * The two companions of the decision statement table use different abbreviations:
	 * "DecActStatementPlugins" and "DecActStmtUserAttributes", while the main table is
	 * "DecisionActivityStatement".
	 */
	final String	TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS;
	final String	TABLE_DECISION_ACTIVITY_STATEMENT_UA;

	public final String	TABLE_ACTIVITY;
	final String	TABLE_ACTIVITY_CLASSPATH;

	public final String	TABLE_EBP_UA;
	public final String	TABLE_EBP_CONFIGURATION;
	public final String	TABLE_EBP_PLUGINS;

	/**
	 * TABLE_SUBPROCESS, TABLE_EBP and TABLE_ACTIVITY format with the same suffixes as the static
	 * PM tables. A constructor prefix of "PM" would make them equal to TABLE_PM_SUBPROCESS,
	 * TABLE_PM_EBP and TABLE_PM_ACTIVITY.
	 */
	public final String	TABLE_SUBPROCESS;
	public final String	TABLE_EBP;
	final String	TABLE_NODE_UA;
	final String	TABLE_EDGE_UA;

	final String	TABLE_DATA_ELEMENT_UA;
	final String	TABLE_DATA_EDGE_UA;
	public final String	TABLE_DATA_ELEMENT;
	public final String	TABLE_DATA_EDGE;

	final String	TABLE_EDGE;
	public final String	TABLE_NODE;

	/**
	 * The field says PARAMETER, but the constructor names the table prefix +
	 * "ProcessModelParameter", matching the COL_PROCESSMODELPARAMETER_* arrays.
	 */
	public final String	TABLE_PARAMETER;
	final String	TABLE_ACTIVITY_ATTRIBUTE_ORIGINS;

	/**
	 * Creates the process repository table names using the given table name prefix.
	 */
	public SQLConstants(String prefix) {
		// String.format inserts the prefix exactly as given and nothing checks it. "PR_" gives
		// "PR_Template", and null is formatted as the text "null", giving "nullTemplate".
		TABLE_TEMPLATE 										= String.format("%sTemplate", prefix);
		TABLE_TEMPLATESTATUS 							= String.format("%sTemplateStatus", prefix);
		TABLE_TEMPLATE_UA 								= String.format("%sTemplateUserAttributes", prefix);
		TABLE_TEMPLATE_PLUGINS 						= String.format("%sTemplatePlugins", prefix);
		TABLE_TEMPLATE_LOCKS 						  = String.format("%sTemplateLocks", prefix);
		TABLE_TEMPLATE_CONFIGURATION 			= String.format("%sTemplateConfiguration", prefix);
		// Description tables use "ConfDescription" in the main name but "ConfDesc" in the
		// restriction, UA and plugin tables below.
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION = String.format("%sTemplateConfDescription", prefix);
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION = String.format("%sTemplateConfDescRestriction", prefix);
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA = String.format("%sTemplateConfDescUA", prefix);
		TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS			= String.format("%sTemplateConfDescPlugins", prefix);
		TABLE_DATA_ELEMENT_PLUGINS 										= String.format("%sDataElementPlugins", prefix);
		TABLE_NODE_PLUGINS 														= String.format("%sNodePlugins", prefix);
		TABLE_PARAMETER_PLUGINS 									= String.format("%sParameterPlugins", prefix);
		TABLE_PARAMETER_UA 											= String.format("%sParameterUserAttributes", prefix);
		TABLE_PARAMETER_CONFIGURATION 			= String.format("%sParameterConfiguration", prefix);
		TABLE_DECISION_ACTIVITY_STATEMENT 				 = String.format("%sDecisionActivityStatement", prefix);
		TABLE_DECISION_ACTIVITY_STATEMENT_PLUGINS = String.format("%sDecActStatementPlugins", prefix);
		TABLE_DECISION_ACTIVITY_STATEMENT_UA 		 = String.format("%sDecActStmtUserAttributes", prefix);
		TABLE_ACTIVITY 														 = String.format("%sActivity", prefix);
		TABLE_ACTIVITY_CLASSPATH 									 = String.format("%sActivityClassPath", prefix);
		TABLE_EBP_UA 															 = String.format("%sEBPUserAttributes", prefix);
		TABLE_EBP_CONFIGURATION 									 = String.format("%sEBPConfiguration", prefix);
		TABLE_EBP_PLUGINS 												 = String.format("%sEBPPlugins", prefix);
		TABLE_SUBPROCESS 													 = String.format("%sSubProcess", prefix);
		TABLE_EBP 																 = String.format("%sExecutableBusinessProcess", prefix);
		TABLE_NODE_UA 														 = String.format("%sNodeUserAttributes", prefix);
		TABLE_EDGE_UA 														 = String.format("%sEdgeUserAttributes", prefix);
		TABLE_DATA_ELEMENT_UA											 = String.format("%sDataElementUserAttributes", prefix);
		TABLE_DATA_EDGE_UA 												 = String.format("%sDataEdgeUserAttributes", prefix);
		TABLE_DATA_ELEMENT 											 = String.format("%sDataElement", prefix);
		TABLE_DATA_EDGE 												 = String.format("%sDataEdge", prefix);
		TABLE_EDGE 															= String.format("%sEdge", prefix);
		TABLE_NODE 															= String.format("%sNode", prefix);
		// The only assignment whose suffix does not follow its field name. With "PR_" this yields
		// "PR_ProcessModelParameter", not "PR_Parameter".
		TABLE_PARAMETER 												= String.format("%sProcessModelParameter", prefix);
		TABLE_ACTIVITY_ATTRIBUTE_ORIGINS 					= String.format("%sActivityAttributeOrigins", prefix);
	}

	// Columns
	static final String[]	COL_TEMPLATE_PK 														= { "IDHigh", "IDLow" };
	/**
	 * Holds one column but keeps the String[] shape used by every COL_ entry, so single columns
	 * and composite keys are passed around in the same form.
	 */
	static final String[]	COL_TEMPLATE_PROCESSTYPE								= { "ProcessType" };
	/**
	 * Example of the key rule: the primary key is the parent key {TemplateIDHigh, TemplateIDLow}
	 * followed by the entry key {UAKey}. Together they allow one value per key per template.
	 */
	static final String[]	COL_TEMPLATEUSERATTRIBUTES_PK 					= { "TemplateIDHigh", "TemplateIDLow", "UAKey" };
	static final String[]	COL_TEMPLATEUSERATTRIBUTES_PARENT_ID		= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_TEMPLATEUSERATTRIBUTES_ID						= { "UAKey" };
	/**
	 * The template pair leads the node key, so a node ID is unique only within one template. Two
	 * templates may each hold a node with the same ID.
	 */
	static final String[]	COL_NODE_PK 																= { "TemplateIDHigh", "TemplateIDLow", "ID" };
	static final String[]	COL_NODE_PARENT_ID 									= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_NODE_ID															= { "ID" };
	/**
	 * Here the node column comes before the template pair, the reverse of COL_NODE_PK. Code that
	 * pairs values with these arrays by position has to follow each array's own order.
	 */
	static final String[]	COL_NODEUSERATTRIBUTES_PK 									= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "UAKey" };
	static final String[]	COL_NODEUSERATTRIBUTES_PARENT_ID						= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_NODEUSERATTRIBUTES_KEY									= { "UAKey" };
	/**
	 * Within one node, a parameter is told apart by AccessType, Name and IsIndexed. The same name
	 * can therefore appear twice under different access types. The first three entries equal
	 * COL_PROCESSMODELPARAMETER_KEY and the last three equal the parent key.
	 */
	static final String[]	COL_PROCESSMODELPARAMETER_PK 							= { "AccessType", "Name", "IsIndexed", "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_PROCESSMODELPARAMETER_PARENT_ID 				= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_PROCESSMODELPARAMETER_TEMPLATE_ID				= { "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * The parent key plus IsDecisionParameter, for selecting one kind of parameter of a node.
	 */
	static final String[]	COL_PROCESSMODELPARAMETER_PARENT_ID_DECISION= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "IsDecisionParameter" };
	static final String[]	COL_PROCESSMODELPARAMETER_KEY 							= { "AccessType", "Name", "IsIndexed" };
	/**
	 * Plugin keys list the own columns {DataKey, PluginID, PluginExtensionPointID} first and the
	 * owner after them. The node, parameter, template, instance and data-element plugin keys
	 * repeat this layout.
	 */
	static final String[]	COL_NODEPLUGINS_PK 																	= { "DataKey", "PluginID", "PluginExtensionPointID", "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_NODEPLUGINS_PARENT_ID 													= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_NODEPLUGINS_ID 																	= { "DataKey", "PluginID", "PluginExtensionPointID" };
	/**
	 * Nine columns: three plugin columns, then the parameter's three key columns renamed
	 * ParameterAccessType, ParameterName and ParameterIsIndexed, then node and template. The same
	 * parameter columns are called AccessType, Name and IsIndexed in COL_PROCESSMODELPARAMETER_PK.
	 */
	static final String[]	COL_PARAMETERPLUGINS_PK 															= { "DataKey", "PluginID", "PluginExtensionPointID", "ParameterAccessType", "ParameterName", "ParameterIsIndexed", "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_PARAMETERPLUGINS_PARENT_ID 											= { "ParameterAccessType", "ParameterName", "ParameterIsIndexed", "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_PARAMETERPLUGINS_ID 															= { "DataKey", "PluginID", "PluginExtensionPointID" };
	static final String[]	COL_TEMPLATEPLUGINS_PK 																= { "DataKey", "PluginID", "PluginExtensionPointID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_TEMPLATEPLUGINS_PARENT_ID 												= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_TEMPLATEPLUGINS_ID 																= { "DataKey", "PluginID", "PluginExtensionPointID" };
	/**
	 * Instance plugins hang off the instance log ID pair, so the owner part of this key has two
	 * columns instead of three.
	 */
	static final String[]	COL_INSTANCEPLUGINS_PK 																= { "DataKey", "PluginID", "PluginExtensionPointID", "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_INSTANCEPLUGINS_PARENT_ID 												= { "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_INSTANCEPLUGINS_ID 																= { "DataKey", "PluginID", "PluginExtensionPointID" };
	static final String[]	COL_DATAELEMENTPLUGINS_PK 														= { "DataKey", "PluginID", "PluginExtensionPointID", "DataElementID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAELEMENTPLUGINS_PARENT_ID 											= { "DataElementID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAELEMENTPLUGINS_ID 														= { "DataKey", "PluginID", "PluginExtensionPointID" };
	/**
	 * The EBP, sub-process and activity keys are the same three columns, which allows one row per
	 * node and template in each table.
	 */
	static final String[]	COL_EXECUTABLEBUSINESSPROCESS_PK 											= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_SUBPROCESS_PK 																	= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * Two lookup shapes for sub-processes: by the owning template plus Type, or by the referenced
	 * template with or without Type (the next two arrays).
	 */
	static final String[]	COL_SUBPROCESS_TEMPLATE_ID_TYPE 											= { "TemplateIDHigh", "TemplateIDLow", "Type" };
	static final String[]	COL_SUBPROCESS_REFERENCED_ID_TYPE 										= { "ReferencedTemplateIDHigh", "ReferencedTemplateIDLow", "Type" };
	static final String[]	COL_SUBPROCESS_REFERENCED_ID 											= { "ReferencedTemplateIDHigh", "ReferencedTemplateIDLow" };

	static final String[]	COL_ACTIVITY_PK 																		= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * A node may hold several decision statements, told apart by DecisionID, since the key is the
	 * node key plus that column.
	 */
	static final String[]	COL_DECISIONACTIVITYSTATEMENT_PK 										= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "DecisionID" };
	static final String[]	COL_DECISIONACTIVITYSTATEMENT_PARENT_ID 							= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DECISIONACTIVITYSTATEMENT_ID 											= { "DecisionID" };
	/**
	 * IsLWP is part of the parent key, so one node can own two separate user-attribute sets that
	 * differ only in that flag.
	 */
	static final String[]	COL_EBPUSERATTRIBUTES_PK 							= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "IsLWP", "UAKey" };
	static final String[]	COL_EBPUSERATTRIBUTES_PARENT_ID 			= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "IsLWP" };
	static final String[]	COL_EBPUSERATTRIBUTES_ID 								= { "UAKey" };
	static final String[]	COL_DATAELEMENT_PK 									= { "ID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAELEMENT_PARENT_ID 					= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAELEMENT_ID 									= { "ID" };
	static final String[]	COL_DATAELEMENTUSERATTRIBUTES_PK 		= { "DataElementID", "TemplateIDHigh", "TemplateIDLow", "UAKey" };
	static final String[]	COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID	= { "DataElementID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAELEMENTUSERATTRIBUTES_ID 				= { "UAKey" };
	/**
	 * A data edge is keyed by node, data element and access type within a template, which allows
	 * one edge per combination. The first two entries equal the parent key and the last three
	 * equal COL_DATAEDGE_ID.
	 */
	static final String[]	COL_DATAEDGE_PK 														= { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID", "AccessType" };
	static final String[]	COL_DATAEDGE_PARENT_ID 											= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAEDGE_ID 														= { "NodeID", "DataElementID", "AccessType" };
	/**
	 * Starts with NodeID, unlike the primary key, which starts with the template pair.
	 * COL_DATAEDGE_PARAM_ID swaps DataElementID for ParameterName, the column at
	 * IDX_DATAEDGE_ALL_PARAMETER_NAME.
	 */
	static final String[]	COL_DATAEDGE_NODE_ID 												= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_DATAEDGE_PARAM_ID 									= { "TemplateIDHigh", "TemplateIDLow", "NodeID", "AccessType",
	        "ParameterName" };
	static final String[]	COL_DATAEDGEUSERATTRIBUTES_PK 					= { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID", "AccessType",
	        "UAKey" };
	static final String[]	COL_DATAEDGEUSERATTRIBUTES_PARENT_ID						= { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID", "AccessType" };
	static final String[]	COL_DATAEDGEUSERATTRIBUTES_ID 									= { "UAKey" };
	/**
	 * An edge is keyed by its ordered pair of source and end node within a template, which allows
	 * at most one edge per ordered pair. The source and end lookup arrays below order their
	 * columns differently, so check each before use.
	 */
	static final String[]	COL_EDGE_PK 																			= { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID",
	        "EndNodeID" };
	static final String[]	COL_EDGE_PARENT_ID 																= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_EDGE_SRC_NODE_ID 															= { "SourceNodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_EDGE_END_NODE_ID 															= { "TemplateIDHigh", "TemplateIDLow", "EndNodeID" };
	static final String[]	COL_EDGE_ID 																			= { "SourceNodeID", "EndNodeID" };
	/**
	 * Edge user attributes extend the four edge key columns with UAKey. The parent key is exactly
	 * the edge primary key.
	 */
	static final String[]	COL_EDGEUSERATTRIBUTES_PK 												= { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID",
	        "EndNodeID", "UAKey" };
	static final String[]	COL_EDGEUSERATTRIBUTES_PARENT_ID 									= { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID",
	        "EndNodeID" };
	static final String[]	COL_EDGEUSERATTRIBUTES_ID 												= { "UAKey" };
	static final String[]	COL_TEMPLATESTATUS_PK 														= { "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * Instances are keyed by the log ID pair. The IDHigh/IDLow pair in COL_INSTANCE_ID is a
	 * separate column pair, and it holds the same names that ID_HIGH and ID_LOW hold.
	 */
	static final String[]	COL_INSTANCE_PK 																	= { "LogIDHigh", "LogIDLow" };
	static final String[]	COL_INSTANCE_ID 																	= { "IDHigh", "IDLow" };
	/**
	 * Status and locks use the InstanceID columns, one row per instance ID pair. The user
	 * attributes, plugins, node data, enquiries and URI tables below use the InstanceLog columns.
	 */
	static final String[]	COL_INSTANCESTATUS_PK 														= { "InstanceIDHigh", "InstanceIDLow" };
	static final String[]	COL_INSTANCELOCKS_PK 															= { "InstanceIDHigh", "InstanceIDLow" };
	static final String[]	COL_INSTANCELOCKS_LOCKCOUNT 											= { "LockCount" };
	static final String[]	COL_INSTANCEUSERATTRIBUTES_PK 										= { "InstanceLogIDHigh", "InstanceLogIDLow", "UAKey" };
	static final String[]	COL_INSTANCEUSERATTRIBUTES_PARENT_ID 							= { "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_INSTANCEUSERATTRIBUTES_ID 										= { "UAKey" };
	/**
	 * Node instance data is keyed by instance log ID and node. Iteration is a plain data column
	 * here (IDX_NODEINSTANCEDATA_ALL_ITERATION = 3), not part of this key.
	 */
	static final String[]	COL_NODEINSTANCEDATA_PK 													= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID" };
	static final String[]	COL_NODEINSTANCEDATA_PARENT_ID 										= { "InstanceLogIDHigh", "InstanceLogIDLow" };
	/**
	 * Enquiries are numbered per node by EnquiryIndex. The qualified-agent key appends AgentID,
	 * OrgPosID and Type to these four columns.
	 */
	static final String[]	COL_ENQUIRY_PK 																		= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex" };
	static final String[]	COL_ENQUIRY_PARENT_ID 														= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID" };
	static final String[]	COL_ENQUIRYQUALIFIEDAGENTS_PK 										= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex",
	        "AgentID", "OrgPosID", "Type" };
	static final String[]	COL_ENQUIRYQUALIFIEDAGENTS_PARENT_ID 							= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex" };
	static final String[]	COL_ENQUIRYQUALIFIEDAGENTS_ID 										= { "AgentID", "OrgPosID", "Type" };
	static final String[]	COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PK 				= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "URI" };
	static final String[]	COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_PARENT_ID 	= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID" };

	/**
	 * Positions in COL_LWPINSTANCE_PK; for example IDX_LWPINSTANCE_PK_ITERATION = 3 selects
	 * "Iteration" and IDX_LWPINSTANCE_PK_LIST_INDEX = 4 selects "ListIndex".
	 */
	static final int				IDX_LWPINSTANCE_PK_INSTANCE_LOG_ID_HIGH			= 0;
	static final int				IDX_LWPINSTANCE_PK_INSTANCE_LOG_ID_LOW			= 1;
	static final int				IDX_LWPINSTANCE_PK_NODE_ID					= 2;
	static final int				IDX_LWPINSTANCE_PK_ITERATION								= 3;
	static final int				IDX_LWPINSTANCE_PK_LIST_INDEX						= 4;
	static final String[]	COL_LWPINSTANCE_PK													= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "Iteration",
	        "ListIndex" };

	/**
	 * The parent key is the LWP primary key without ListIndex. Its four positions are therefore
	 * equal to the first four PK positions.
	 */
	static final int				IDX_LWPINSTANCE_PARENT_INSTANCE_LOG_ID_HIGH	= 0;
	static final int				IDX_LWPINSTANCE_PARENT_INSTANCE_LOG_ID_LOW	= 1;
	static final int				IDX_LWPINSTANCE_PARENT_NODE_ID					= 2;
	static final int				IDX_LWPINSTANCE_PARENT_ITERATION						= 3;
	static final String[]	COL_LWPINSTANCE_PARENT_ID										= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "Iteration" };

	static final String[]	COL_INSTANCETERMINATIONCALLBACKURIS_PK 						= { "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	static final String[]	COL_INSTANCETERMINATIONCALLBACKURIS_PARENT_ID 			= { "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_INSTANCETERMINATIONCALLBACKURIS_ID 							= { "URI" };
	/**
	 * Only the instance log ID pair, which allows one parent reference per instance log ID.
	 */
	static final String[]	COL_PARENTEBPINSTANCEREFERENCE_PK 								= { "InstanceLogIDHigh", "InstanceLogIDLow" };
	/**
	 * The runtime and execution URI tables share one layout: the instance log ID pair as parent,
	 * with each URI as the own key.
	 */
	static final String[]	COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PK 		= { "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	static final String[]	COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_PARENT_ID 	= { "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ID 	= { "URI" };
	static final String[]	COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PK 			= { "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	static final String[]	COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_PARENT_ID = { "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ID		= { "URI" };

	// Template references of instances
	static final String[]	COL_INSTANCE_TEMPLATE_ID												= { "TemplateIDHigh", "TemplateIDLow" };
	/**
	 * An instance carries two template references: its template and a base template, each as a
	 * High/Low pair.
	 */
	static final String[]	COL_INSTANCE_BASE_TEMPLATE_ID									= { "BaseTemplateIDHigh", "BaseTemplateIDLow" };

	static final String[]	COL_TEMPLATELOCKS_PK 																	= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_TEMPLATELOCKS_LOCKCOUNT 													= { "LockCount" };
	/**
	 * The primary key puts the parameter columns first and the node and template after them, while
	 * the parent key lists node and template first. The two orders must not be mixed when binding
	 * by position.
	 */
	static final String[]	COL_PARAMETERUA_PK 																				= { "AccessType", "Name", "IsIndexed", "NodeID", "TemplateIDHigh",
	        "TemplateIDLow", "UAKey" };
	static final String[]	COL_PARAMETERUA_PARENT_ID 																= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "AccessType",
	        "Name", "IsIndexed" };
	/**
	 * Parameter configuration entries extend the parameter key with Type and ConfKey. The same key
	 * can therefore hold one value per Type.
	 */
	static final String[]	COL_PARAMETERCONFIGURATION_PK 														= { "AccessType", "Name", "IsIndexed", "NodeID",
	        "TemplateIDHigh", "TemplateIDLow", "Type", "ConfKey" };
	static final String[]	COL_PARAMETERCONFIGURATION_PARENT_ID 											= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "AccessType",
	        "Name", "IsIndexed" };
	static final String[]	COL_PARAMETERCONFIGURATION_ID 														= { "Type", "ConfKey" };
	static final String[]	COL_TEMPLATECONFIGURATION_PK 															= { "TemplateIDHigh", "TemplateIDLow", "Type", "ConfKey" };
	static final String[]	COL_TEMPLATECONFIGURATION_PARENT_ID 											= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_TEMPLATECONFIGURATION_ID 															= { "Type", "ConfKey" };
	/**
	 * Description entries are named by EntryName per template. The restriction, UA and plugin
	 * arrays below all use this triple as their parent key.
	 */
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTION_PK 									= { "TemplateIDHigh", "TemplateIDLow", "EntryName" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTION_PARENT_ID 					= { "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTION_ID 									= { "EntryName" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PK 			= { "TemplateIDHigh", "TemplateIDLow", "EntryName",
	        "Restriction" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow", "EntryName" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK 								= { "TemplateIDHigh", "TemplateIDLow", "EntryName", "UAKey" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PARENT_ID 	= { "TemplateIDHigh", "TemplateIDLow", "EntryName" };
	/**
	 * This plugin key has the plugin columns in the order PluginID, PluginExtensionPointID,
	 * DataKey. The other plugin keys start with DataKey.
	 */
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK 					= { "TemplateIDHigh", "TemplateIDLow", "EntryName", "PluginID",
	        "PluginExtensionPointID", "DataKey" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PARENT_ID = { "TemplateIDHigh", "TemplateIDLow", "EntryName" };
	static final String[]	COL_EBPCONFIGURATION_PK 															= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "Type", "ConfKey" };
	static final String[]	COL_EBPCONFIGURATION_PARENT_ID 										= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_EBPCONFIGURATION_ID 															= { "Type", "ConfKey" };
	/**
	 * IsIndexed belongs to both the primary key and the parent key. The own key {DataKey,
	 * PluginID, PluginExtensionPointID} lists the plugin columns in a different order than the
	 * primary key does.
	 */
	static final String[]	COL_EBPPLUGINS_PK 																= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "PluginID", "PluginExtensionPointID",
	        "DataKey", "IsIndexed" };
	static final String[]	COL_EBPPLUGINS_PARENT_ID 													= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "IsIndexed" };
	static final String[]	COL_EBPPLUGINS_ID 																= { "DataKey", "PluginID", "PluginExtensionPointID" };
	/**
	 * A node can hold several class-path entries per ActivityEntityType, told apart by Idx.
	 */
	static final String[]	COL_ACTIVITYCLASSPATH_PK 															= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ActivityEntityType",
	        "Idx" };
	static final String[]	COL_ACTIVITYCLASSPATH_PARENT_ID 											= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_ACTIVITYATTRIBUTEORIGINS_PK 											= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ActivityAttribute" };
	static final String[]	COL_ACTIVITYATTRIBUTEORIGINS_PARENT_ID 								= { "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * These constants should always match the indices returned by the
	 * according procedures, such that using named column getters can be avoided.
	 */
	// ALL_TEMPLATE_IDS + FILTERED_TEMPLATE_IDS
	static final int				IDX_TEMPLATE_ALL_ID_HIGH														= 0;
	/**
	 * Worked check: COL_TEMPLATE_ALL[IDX_TEMPLATE_ALL_VERSION] is COL_TEMPLATE_ALL[10], "Version".
	 * Inserting a column into the array shifts every later position by one, so each IDX after it
	 * has to be raised to match.
	 */
	static final int				IDX_TEMPLATE_ALL_ID_LOW															= 1;
	static final int				IDX_TEMPLATE_ALL_DESCRIPTION												= 2;
	static final int				IDX_TEMPLATE_ALL_INSTNACE_NAME_TEMPLATE							= 3;
	static final int				IDX_TEMPLATE_ALL_NAME																= 4;
	static final int				IDX_TEMPLATE_ALL_PROCESS_TYPE												= 5;
	static final int				IDX_TEMPLATE_ALL_SUPERVISOR_AGENT_ID								= 6;
	static final int				IDX_TEMPLATE_ALL_SUPERVISOR_AGENT_NAME							= 7;
	static final int				IDX_TEMPLATE_ALL_SUPERVISOR_ORG_POS_ID							= 8;
	static final int				IDX_TEMPLATE_ALL_SUPERVISOR_ORG_POS_NAME						= 9;
	static final int				IDX_TEMPLATE_ALL_VERSION														= 10;
	static final int				IDX_TEMPLATE_ALL_START_NODE_ID											= 11;
	static final int				IDX_TEMPLATE_ALL_END_NODE_ID												= 12;
	/**
	 * The last position, so COL_TEMPLATE_ALL has 14 entries. "ID" sits at 13, apart from the split
	 * pair at 0 and 1.
	 */
	static final int				IDX_TEMPLATE_ALL_ID																	= 13;

	static final String[]	COL_TEMPLATE_ALL =
			{ "IDHigh", "IDLow", "Description", "InstanceNameTemplate", "Name", "ProcessType",
			        "SupervisorAgentID", "SupervisorAgentName", "SupervisorOrgPosID", "SupervisorOrgPosName", "Version",
			        "StartNodeID", "EndNodeID", "ID" };

	// ALL_NODES
	static final int				IDX_NODE_ALL_TEMPLATE_ID_HIGH									= 0;
	static final int				IDX_NODE_ALL_TEMPLATE_ID_LOW										= 1;
	static final int				IDX_NODE_ALL_ID																	= 2;
	static final int				IDX_NODE_ALL_ICON_ID_HIGH												= 3;
	static final int				IDX_NODE_ALL_ICON_ID_LOW												= 4;
	/**
	 * Only some positions in this group are public, and these can be read from outside the
	 * package. The rest are package-private, though they index the same public array.
	 */
	public static final int	IDX_NODE_ALL_IS_AUTO_START										= 5;
	static final int				IDX_NODE_ALL_BRANCH_ID													= 6;
	static final int				IDX_NODE_ALL_CORR_BLOCK_NODE_ID									= 7;
	static final int				IDX_NODE_ALL_DESCRIPTION												= 8;
	static final int				IDX_NODE_ALL_NAME																= 9;
	static final int				IDX_NODE_ALL_GROUP_NAME													= 10;
	static final int				IDX_NODE_ALL_GROUP_EXECUTION_CONTEXT						= 11;
	static final int				IDX_NODE_ALL_SPLIT_NODE_ID											= 12;
	static final int				IDX_NODE_ALL_STAFF_ASSIGNMENT_RULE							= 13;
	static final int				IDX_NODE_ALL_TYPE																= 14;
	static final int				IDX_NODE_ALL_TOPOLOGICAL_ID											= 15;

	/**
	 * 16 entries at positions 0 to 15, matching IDX_NODE_ALL_*; for example IDX_NODE_ALL_TYPE = 14
	 * selects "Type". The array is public and final fixes only the reference, so writing an
	 * element changes it for every user of the class.
	 */
	public static final String[]	COL_NODE_ALL =
			{ "TemplateIDHigh", "TemplateIDLow", "ID", "IconIDHigh", "IconIDLow", "IsAutoStart",
			        "BranchID", "CorrespondingBlockNodeID", "Description", "Name", "GroupName",
			        "GroupExecutionContext", "SplitNodeID", "StaffAssignmentRule", "Type", "TopologicalID" };

	// ALL_PROCESSMODELPARAMETERS
	static final int				IDX_PMP_ALL_ACCESS_TYPE													= 0;
	/**
	 * The first six positions follow the order of COL_PROCESSMODELPARAMETER_PK, so positions 0 to
	 * 5 also index that key array.
	 */
	static final int				IDX_PMP_ALL_NAME																= 1;
	public static final int	IDX_PMP_ALL_IS_INDEXED													= 2;
	static final int				IDX_PMP_ALL_NODE_ID															= 3;
	static final int				IDX_PMP_ALL_TEMPLATE_ID_HIGH										= 4;
	static final int				IDX_PMP_ALL_TEMPLATE_ID_LOW											= 5;
	public static final int	IDX_PMP_ALL_CONNECTOR_DISABLED									= 6;
	static final int				IDX_PMP_ALL_DATA_TYPE														= 7;
	static final int				IDX_PMP_ALL_DEFAULT_VALUE												= 8;
	static final int				IDX_PMP_ALL_DESCRIPTION													= 9;
	static final int				IDX_PMP_ALL_IDENTIFIER_ID_HIGH									= 10;
	static final int				IDX_PMP_ALL_IDENTIFIER_ID_LOW										= 11;
	public static final int	IDX_PMP_ALL_IS_DECISION_PARAMETER								= 12;
	public static final int	IDX_PMP_ALL_IS_FAILURE													= 13;
	public static final int	IDX_PMP_ALL_IS_OPTIONAL													= 14;
	public static final int	IDX_PMP_ALL_IS_VIRTUAL														= 15;
	/**
	 * The last of 17 positions, selecting "UserDefinedDataType". This constant's name lacks the
	 * ALL_ part that the rest of its group has.
	 */
	static final int				IDX_PMP_USER_DEFINED_DATA_TYPE									= 16;

	public static final String[]	COL_PROCESSMODELPARAMETER_ALL =
			{ "AccessType", "Name", "IsIndexed", "NodeID", "TemplateIDHigh", "TemplateIDLow",
			        "ConnectorDisabled", "DataType", "DefaultValue", "Description", "IdentifierIDHigh",
			        "IdentifierIDLow", "IsDecisionParameter", "IsFailure", "IsOptional", "IsVirtual",
			        "UserDefinedDataType" };

	// ALL_INSTANCES
	public static final int	IDX_INSTANCE_ALL_LOG_ID_HIGH												= 0;
	/**
	 * Positions 0 to 3 are the log ID pair and the ID pair. LogID and ID appear again as single
	 * columns at 20 and 21, the end of the 22-entry row.
	 */
	public static final int	IDX_INSTANCE_ALL_LOG_ID_LOW													= 1;
	public static final int	IDX_INSTANCE_ALL_ID_HIGH														= 2;
	public static final int	IDX_INSTANCE_ALL_ID_LOW															= 3;
	static final int				IDX_INSTANCE_ALL_INITIATOR_AGENT_ID									= 4;
	static final int				IDX_INSTANCE_ALL_INITIATOR_AGENT_NAME								= 5;
	static final int				IDX_INSTANCE_ALL_INITIATOR_ORG_POS_ID								= 6;
	static final int				IDX_INSTANCE_ALL_INITIATOR_ORG_POS_NAME							= 7;
	static final int				IDX_INSTANCE_ALL_INITIATOR_USER_SESSION_ID					= 8;
	public static final int	IDX_INSTANCE_ALL_IS_MODIFIED												= 9;
	static final int				IDX_INSTANCE_ALL_NAME																= 10;
	static final int				IDX_INSTANCE_ALL_CREATION_TIME											= 11;
	static final int				IDX_INSTANCE_ALL_SUPERVISOR_AGENT_ID								= 12;
	static final int				IDX_INSTANCE_ALL_SUPERVISOR_AGENT_NAME							= 13;
	static final int				IDX_INSTANCE_ALL_SUPERVISOR_ORG_POS_ID							= 14;
	static final int				IDX_INSTANCE_ALL_SUPERVISOR_ORG_POS_NAME						= 15;
	static final int				IDX_INSTANCE_ALL_BASE_TEMPLATE_ID_HIGH							= 16;
	static final int				IDX_INSTANCE_ALL_BASE_TEMPLATE_ID_LOW								= 17;
	public static final int	IDX_INSTANCE_ALL_TEMPLATE_ID_HIGH								= 18;
	public static final int	IDX_INSTANCE_ALL_TEMPLATE_ID_LOW									= 19;
	/**
	 * Together with IDX_INSTANCE_ALL_ID = 21, these are the last two positions. Any column added
	 * before them moves both.
	 */
	public static final int	IDX_INSTANCE_ALL_LOG_ID																= 20;
	static final int				IDX_INSTANCE_ALL_ID																	= 21;

	public static final String[]	COL_INSTANCE_ALL =
		  { "LogIDHigh", "LogIDLow", "IDHigh", "IDLow", "InitiatorAgentID", "InitiatorAgentName",
			        "InitiatorOrgPosID", "InitiatorOrgPosName", "InitiatorUserSessionID", "IsModified", "Name",
			        "CreationTime", "SupervisorAgentID", "SupervisorAgentName", "SupervisorOrgPosID", "SupervisorOrgPosName",
			        "BaseTemplateIDHigh", "BaseTemplateIDLow", "TemplateIDHigh", "TemplateIDLow", "LogID", "ID" };

	/**
	 * Holds exactly the first 16 entries of COL_INSTANCE_ALL, so IDX_INSTANCE_ALL_* positions 0 to
	 * 15 fit it as well. Positions 16 and up (the template pairs, LogID, ID) are beyond its length
	 * of 16.
	 */
	static final String[]	COL_INSTANCE_INSTANCE_REFERENCE =
		  { "LogIDHigh", "LogIDLow", "IDHigh", "IDLow", "InitiatorAgentID", "InitiatorAgentName",
			        "InitiatorOrgPosID", "InitiatorOrgPosName", "InitiatorUserSessionID", "IsModified", "Name",
			        "CreationTime", "SupervisorAgentID", "SupervisorAgentName", "SupervisorOrgPosID", "SupervisorOrgPosName" };


	// ALL_TEMPLATESTATES
	static final int				IDX_TEMPLATESTATUS_ALL_TEMPLATE_ID_HIGH							= 0;
	/**
	 * The flags sit at 7 to 14 and their comments at 15 to 22, always eight apart: TL_OUTDATED 7
	 * goes with its comment at 15, and SP_INSTANCES_CHANGEABLE 14 with its comment at 22.
	 * StarterRule closes the 24-entry row at 23.
	 */
	static final int				IDX_TEMPLATESTATUS_ALL_TEMPLATE_ID_LOW								= 1;
	static final int				IDX_TEMPLATESTATUS_ALL_BUILD_TIME_STATE							= 2;
	static final int				IDX_TEMPLATESTATUS_ALL_SUB_PROCESS_USAGE						= 3;
	public static final int	IDX_TEMPLATESTATUS_ALL_TOP_LEVEL_USAGE							= 4;
	public static final int	IDX_TEMPLATESTATUS_ALL_IS_DERIVABLE									= 5;
	static final int				IDX_TEMPLATESTATUS_ALL_DERIVABLE_COMMENT						= 6;
	public static final int	IDX_TEMPLATESTATUS_ALL_TL_OUTDATED									= 7;
	public static final int	IDX_TEMPLATESTATUS_ALL_SP_OUTDATED									= 8;
	public static final int	IDX_TEMPLATESTATUS_ALL_TL_INSTANTIABLE							= 9;
	public static final int	IDX_TEMPLATESTATUS_ALL_SP_INSTANTIABLE							= 10;
	public static final int	IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_MIGRATABLE			= 11;
	public static final int	IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_MIGRATABLE			= 12;
	public static final int	IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_CHANGEABLE			= 13;
	public static final int	IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_CHANGEABLE			= 14;
	static final int				IDX_TEMPLATESTATUS_ALL_TL_OUTDATED_COMMENT					= 15;
	static final int				IDX_TEMPLATESTATUS_ALL_SP_OUTDATED_COMMENT					= 16;
	static final int				IDX_TEMPLATESTATUS_ALL_TL_INSTANTIABLE_COMMENT			= 17;
	static final int				IDX_TEMPLATESTATUS_ALL_SP_INSTANTIABLE_COMMENT			= 18;
	static final int				IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_MIGRATABLE_COMMENT = 19;
	static final int				IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_MIGRATABLE_COMMENT = 20;
	static final int				IDX_TEMPLATESTATUS_ALL_TL_INSTANCES_CHANGEABLE_COMMENT	= 21;
	static final int				IDX_TEMPLATESTATUS_ALL_SP_INSTANCES_CHANGEABLE_COMMENT	= 22;
	static final int				IDX_TEMPLATESTATUS_ALL_STARTER_RULE											= 23;

	/**
	 * 24 entries, matching IDX_TEMPLATESTATUS_ALL_* positions 0 to 23 one to one.
	 */
	public static final String[]	COL_TEMPLATESTATUS_ALL =
			{ "TemplateIDHigh", "TemplateIDLow", "BuildTimeState", "SubProcessUsage", "TopLevelUsage",
			        "IsDerivable", "DerivableComment", "TlOutdated", "SpOutdated", "TlInstantiable", "SpInstantiable",
			        "TlInstancesMigratable", "SpInstancesMigratable", "TlInstancesChangeable", "SpInstancesChangeable",
			        "TlOutdatedComment", "SpOutdatedComment", "TlInstantiableComment", "SpInstantiableComment",
			        "TlInstancesMigratableComment", "SpInstancesMigratableComment", "TlInstancesChangeableComment",
			        "SpInstancesChangeableComment", "StarterRule" };

	static final String[]	COL_TEMPLATEUSERATTRIBUTES_ALL = { "TemplateIDHigh", "TemplateIDLow", "UAKey", "UAValue" };
	/**
	 * LockCount is the last of seven columns, position 6. COL_INSTANCELOCKS_ALL below has the same
	 * layout with the instance ID pair in front.
	 */
	static final String[]	COL_TEMPLATELOCKS_ALL					= { "TemplateIDHigh", "TemplateIDLow", "AgentID", "AgentName",
	        "OrgPosID", "OrgPosName", "LockCount" };

	// ALL_INSTANCESTATES
	static final int				IDX_INSTANCESTATUS_ALL_INSTANCE_ID_HIGH							= 0;
	/**
	 * Migration and execution each take three columns in the same order (status, date, comment),
	 * at 2 to 4 and at 5 to 7.
	 */
	static final int				IDX_INSTANCESTATUS_ALL_INSTANCE_ID_LOW							= 1;
	static final int				IDX_INSTANCESTATUS_ALL_MIGRATION_STATUS							= 2;
	static final int				IDX_INSTANCESTATUS_ALL_MIGRATION_STATUS_DATE				= 3;
	static final int				IDX_INSTANCESTATUS_ALL_MIGRATION_COMMENT						= 4;
	static final int				IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS							= 5;
	static final int				IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS_DATE				= 6;
	static final int				IDX_INSTANCESTATUS_ALL_EXECUTION_COMMENT						= 7;

	/**
	 * The trailing comma is legal Java and adds no element, so the array has 8 entries.
	 */
	static final String[]	COL_INSTANCESTATUS_ALL = { "InstanceIDHigh", "InstanceIDLow", "MigrationStatus", "MigrationStatusDate",
	        "MigrationComment", "ExecutionStatus", "ExecutionStatusDate", "ExecutionComment", };
	/**
	 * The single column found at IDX_INSTANCESTATUS_ALL_EXECUTION_STATUS = 5 in the full row.
	 */
	static final String[]	COL_INSTANCESTATUS_EXECUTION_STATUS = { "ExecutionStatus" };

	static final String[]	COL_INSTANCEUSERATTRIBUTES_ALL							=	{ "InstanceLogIDHigh", "InstanceLogIDLow", "UAKey", "UAValue" };
	static final String[]	COL_INSTANCETERMINATIONCALLBACKURIS_ALL			=	{ "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };
	static final String[]	COL_INSTANCELOCKS_ALL												=	{ "InstanceIDHigh", "InstanceIDLow", "AgentID", "AgentName",
	        "OrgPosID", "OrgPosName", "LockCount" };

	/**
	 * Positions 0 and 1 are the primary key, and 5 and 6 are the pair in
	 * COL_PARENTEBPINSTANCEREFERENCE_PARENT_ID. Iteration and NodeID sit between them at 3 and 4.
	 */
	public static final int	IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_HIGH	= 0;
	public static final int	IDX_PARENTEBPINSTANCEREFERENCE_ALL_INSTANCE_LOG_ID_LOW	= 1;
	static final int				IDX_PARENTEBPINSTANCEREFERENCE_ALL_EBP_TYPE							= 2;
	static final int				IDX_PARENTEBPINSTANCEREFERENCE_ALL_ITERATION						= 3;
	public static final int	IDX_PARENTEBPINSTANCEREFERENCE_ALL_NODE_ID							= 4;
	public static final int	IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_HIGH			= 5;
	public static final int	IDX_PARENTEBPINSTANCEREFERENCE_ALL_PARENT_INSTANCE_ID_LOW			= 6;

	public static final String[]	COL_PARENTEBPINSTANCEREFERENCE_ALL =
			{ "InstanceLogIDHigh", "InstanceLogIDLow", "EBPType", "Iteration", "NodeID",
			        "ParentInstanceIDHigh", "ParentInstanceIDLow" };

	static final String[]	COL_PARENTEBPINSTANCEREFERENCE_PARENT_ID =
			{ "ParentInstanceIDHigh", "ParentInstanceIDLow" };

	/**
	 * Same three names as COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL and
	 * COL_INSTANCETERMINATIONCALLBACKURIS_ALL. These are still separate arrays, so editing one
	 * leaves the others unchanged.
	 */
	static final String[]	COL_EBPINSTANCEREFERENCERUNTIMEMANAGERURIS_ALL =
			{ "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };

	static final String[]	COL_EBPINSTANCEREFERENCEEXECUTIONMANAGERURIS_ALL =
			{ "InstanceLogIDHigh", "InstanceLogIDLow", "URI" };

	/**
	 * Eleven positions. The key columns come first (0 to 2), followed by Iteration, ExecutionMode
	 * and State, then the agent, org position and session columns at 6 to 10.
	 */
	static final int				IDX_NODEINSTANCEDATA_ALL_INSTANCE_LOG_ID_HIGH				= 0;
	static final int				IDX_NODEINSTANCEDATA_ALL_INSTANCE_LOG_ID_LOW				= 1;
	static final int				IDX_NODEINSTANCEDATA_ALL_NODE_ID										= 2;
	static final int				IDX_NODEINSTANCEDATA_ALL_ITERATION									= 3;
	static final int				IDX_NODEINSTANCEDATA_ALL_EXECUTION_MODE							= 4;
	static final int				IDX_NODEINSTANCEDATA_ALL_STATE											= 5;
	static final int				IDX_NODEINSTANCEDATA_ALL_AGENT_ID										= 6;
	static final int				IDX_NODEINSTANCEDATA_ALL_AGENT_NAME									= 7;
	static final int				IDX_NODEINSTANCEDATA_ALL_ORG_POS_ID									= 8;
	static final int				IDX_NODEINSTANCEDATA_ALL_ORG_POS_NAME								= 9;
	static final int				IDX_NODEINSTANCEDATA_ALL_USER_SESSION_ID						= 10;

	static final String[]	COL_NODEINSTANCEDATA_ALL =
			{ "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "Iteration", "ExecutionMode", "State",
			        "AgentID", "AgentName", "OrgPosID", "OrgPosName", "UserSessionID" };

	static final String[]	COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL =
			{ "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "URI" };

	/**
	 * The first five positions equal those in COL_LWPINSTANCE_PK, and the child instance ID pair
	 * follows at 5 and 6.
	 */
	static final int				IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_HIGH				= 0;
	static final int				IDX_LWPINSTANCE_ALL_INSTANCE_LOG_ID_LOW					= 1;
	static final int				IDX_LWPINSTANCE_ALL_NODE_ID											= 2;
	static final int				IDX_LWPINSTANCE_ALL_ITERATION										= 3;
	static final int				IDX_LWPINSTANCE_ALL_LIST_INDEX									= 4;
	static final int				IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_HIGH	= 5;
	static final int				IDX_LWPINSTANCE_ALL_INSTANCE_CHILD_INST_ID_LOW	= 6;
	static final String[]	COL_LWPINSTANCE_ALL =
			{ "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "Iteration", "ListIndex",
			        "ChildInstanceIDHigh", "ChildInstanceIDLow" };

	static final String[]	COL_NODEUSERATTRIBUTES_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "UAKey", "UAValue" };

	/**
	 * No IDX group exists for this array. The four edge key columns come first, then EdgeCode at 4
	 * and Type at 5.
	 */
	static final String[]	COL_EDGE_ALL	=
		  { "TemplateIDHigh", "TemplateIDLow", "SourceNodeID", "EndNodeID", "EdgeCode", "Type" };
	static final String[]	COL_EDGEUSERATTRIBUTES_ALL	=
				{ "TemplateIDHigh", "TemplateIDLow", "SourceNodeID", "EndNodeID", "UAKey", "UAValue" };

	/**
	 * The row starts with ID, not with the template pair, just like COL_DATAELEMENT_PK. Thirteen
	 * positions, 0 to 12.
	 */
	static final int				IDX_DATAELEMENT_ALL_ID															= 0;
	static final int				IDX_DATAELEMENT_ALL_TEMPLATE_ID_HIGH								= 1;
	static final int				IDX_DATAELEMENT_ALL_TEMPLATE_ID_LOW									= 2;
	static final int				IDX_DATAELEMENT_ALL_DATA_TYPE												= 3;
	static final int				IDX_DATAELEMENT_ALL_DESCRIPTION											= 4;
	static final int				IDX_DATAELEMENT_ALL_ICON_ID_HIGH										= 5;
	static final int				IDX_DATAELEMENT_ALL_ICON_ID_LOW											= 6;
	static final int				IDX_DATAELEMENT_ALL_IDENTIFIER_ID_HIGH							= 7;
	static final int				IDX_DATAELEMENT_ALL_IDENTIFIER_ID_LOW								= 8;
	static final int				IDX_DATAELEMENT_ALL_NAME																= 9;
	public static final int	IDX_DATAELEMENT_ALL_IS_PUBLIC														= 10;
	static final int				IDX_DATAELEMENT_ALL_UDT_NAME																= 11;
	public static final int	IDX_DATAELEMENT_ALL_IS_VIRTUAL																= 12;

	public static final String[]	COL_DATAELEMENT_ALL =
			{ "ID", "TemplateIDHigh", "TemplateIDLow", "DataType", "Description", "IconIDHigh",
			        "IconIDLow", "IdentifierIDHigh", "IdentifierIDLow", "Name", "IsPublic", "UDTName",
			        "IsVirtual" };

	static final String[]	COL_DATAELEMENTUSERATTRIBUTES_ALL	= { "DataElementID", "TemplateIDHigh", "TemplateIDLow", "UAKey", "UAValue" };

	/**
	 * The first five positions follow COL_DATAEDGE_PK exactly. The parameter columns at 7 and 8
	 * hold the name and indexed flag that data edges carry.
	 */
	static final int				IDX_DATAEDGE_ALL_TEMPLATE_ID_HIGH								= 0;
	static final int				IDX_DATAEDGE_ALL_TEMPLATE_ID_LOW									= 1;
	static final int				IDX_DATAEDGE_ALL_NODE_ID															= 2;
	static final int				IDX_DATAEDGE_ALL_DATA_ELEMENT_ID										= 3;
	static final int				IDX_DATAEDGE_ALL_ACCESS_TYPE												= 4;
	public static final int	IDX_DATAEDGE_ALL_CONNECTOR_DISABLED									= 5;
	public static final int	IDX_DATAEDGE_ALL_IS_OPTIONAL												= 6;
	static final int				IDX_DATAEDGE_ALL_PARAMETER_NAME											= 7;
	public static final int	IDX_DATAEDGE_ALL_PARAMETER_IS_INDEXED								= 8;

	public static final String[]	COL_DATAEDGE_ALL	=
		  { "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID", "AccessType", "ConnectorDisabled",
		        "IsOptional", "ParameterName", "ParameterIsIndexed" };

	static final String[]	COL_DATAEDGEUSERATTRIBUTES_ALL =
				{ "TemplateIDHigh", "TemplateIDLow", "NodeID", "DataElementID", "AccessType", "UAKey",
				        "UAValue" };

	/**
	 * Every position in this group is public. Positions 0 to 2 follow
	 * COL_EXECUTABLEBUSINESSPROCESS_PK, and the three flags sit at 3 to 5 before Type.
	 */
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_NODE_ID									= 0;
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_HIGH				= 1;
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_TEMPLATE_ID_LOW					= 2;
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_CLOSEABLE						= 3;
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_SUSPENDABLE					= 4;
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_IS_RESETTABLE						= 5;
	public static final int	IDX_EXECUTABLEBUSINESSPROCESS_ALL_TYPE										= 6;

	public static final String[]	COL_EXECUTABLEBUSINESSPROCESS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "IsCloseable",
	        "IsSuspendable", "IsResettable", "Type" };

	/**
	 * Positions 0 to 4 follow COL_EBPUSERATTRIBUTES_PK, including IsLWP at 3, and the value
	 * follows at 5.
	 */
	static final int	IDX_EBP_UA_ALL_NODE_ID							= 0;
	static final int	IDX_EBP_UA_ALL_TEMPLATE_ID_HIGH	= 1;
	static final int	IDX_EBP_UA_ALL_TEMPLATE_ID_LOW	= 2;
	public static final int	IDX_EBP_UA_ALL_IS_LWP	= 3;
	static final int	IDX_EBP_UA_ALL_UA_KEY	= 4;
	static final int	IDX_EBP_UA_ALL_UA_VALUE	= 5;

	public static final String[]	COL_EBPUSERATTRIBUTES_ALL =
	{ "NodeID", "TemplateIDHigh", "TemplateIDLow", "IsLWP",
			      "UAKey", "UAValue" };

	/**
	 * Positions 3 and 4 match COL_SUBPROCESS_REFERENCED_ID, and Type at 6 is the column that
	 * COL_SUBPROCESS_TEMPLATE_ID_TYPE adds.
	 */
	public static final int	IDX_SUBPROCESS_ALL_NODE_ID													= 0;
	public static final int	IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH									= 1;
	public static final int	IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW										= 2;
	public static final int	IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH				= 3;
	public static final int	IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW					= 4;
	public static final int	IDX_SUBPROCESS_ALL_IS_VAR_PAR													= 5;
	public static final int	IDX_SUBPROCESS_ALL_TYPE																= 6;
	public static final String[]	COL_SUBPROCESS_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ReferencedTemplateIDHigh",
	        "ReferencedTemplateIDLow", "IsVarPar", "Type" };

	/**
	 * Two ID pairs in one row: the template pair at 1 and 2, and the activity's own IDHigh/IDLow
	 * at 3 and 4. Twenty positions in all, 0 to 19.
	 */
	public static final int	IDX_ACTIVITY_ALL_NODE_ID												= 0;
	public static final int	IDX_ACTIVITY_ALL_TEMPLATE_ID_HIGH								= 1;
	public static final int	IDX_ACTIVITY_ALL_TEMPLATE_ID_LOW								= 2;
	static final int	IDX_ACTIVITY_ALL_ID_HIGH				= 3;
	static final int	IDX_ACTIVITY_ALL_ID_LOW					= 4;
	static final int	IDX_ACTIVITY_ALL_NAME						= 5;
	static final int	IDX_ACTIVITY_ALL_CONF_SET_NAME	= 6;
	static final int	IDX_ACTIVITY_ALL_DESCRIPTION		= 7;
	static final int	IDX_ACTIVITY_ALL_EC_NAME				= 8;
	static final int	IDX_ACTIVITY_ALL_GUI_CONTEXT_ID	= 9;
	static final int	IDX_ACTIVITY_ALL_ICON_ID_HIGH		= 10;
	static final int	IDX_ACTIVITY_ALL_ICON_ID_LOW		= 11;
	static final int	IDX_ACTIVITY_ALL_IMPLEMENTATION_CLASS		= 12;
	public static final int	IDX_ACTIVITY_ALL_IS_DECISION_ACTIVITY		= 13;
	static final int	IDX_ACTIVITY_ALL_CLASS_LOADER_USAGE		= 14;
	static final int	IDX_ACTIVITY_ALL_OPERATION_NAME		= 15;
	static final int	IDX_ACTIVITY_ALL_PARAMETER_CHANGE_POLICY		= 16;
	public static final int	IDX_ACTIVITY_ALL_SUPPORTS_TEST_EXECUTION		= 17;
	public static final int	IDX_ACTIVITY_ALL_SUPPORTS_VIEW_ONLY		= 18;
	static final int	IDX_ACTIVITY_ALL_SYSTEM_COMPONENT		= 19;

	public static final String[]	COL_ACTIVITY_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "IDHigh",
	        "IDLow", "Name", "ConfSetName", "Description", "ECName", "GUIContextID", "IconIDHigh",
	        "IconIDLow", "ImplementationClass", "IsDecisionActivity", "ClassLoaderUsage", "OperationName",
	        "ParameterChangePolicy", "SupportsTestExecution", "SupportsViewOnly", "SystemComponent" };
	/**
	 * The first four columns are COL_DECISIONACTIVITYSTATEMENT_PK, followed by the label, the
	 * statement and EdgeCode.
	 */
	static final String[]	COL_DECISIONACTIVITYSTATEMENT_ALL = { "NodeID", "TemplateIDHigh", "TemplateIDLow", "DecisionID", "DecisionLabel",
	        "DecisionStatement", "EdgeCode" };

	/**
	 * Full plugin rows start with DataKey and DataValue, and the owner columns come last. The key
	 * arrays list DataKey, PluginID and PluginExtensionPointID together, so DataValue at 1 shifts
	 * the plugin ID columns to 2 and 3.
	 */
	static final String[]	COL_TEMPLATEPLUGINS_ALL			= { "DataKey", "DataValue", "PluginID", "PluginExtensionPointID",
	        "TemplateIDHigh", "TemplateIDLow" };
	static final String[]	COL_INSTANCEPLUGINS_ALL			= { "DataKey", "DataValue", "PluginID", "PluginExtensionPointID",
	        "InstanceLogIDHigh", "InstanceLogIDLow" };
	static final String[]	COL_DATAELEMENTPLUGINS_ALL	= { "DataKey", "DataValue", "PluginID", "PluginExtensionPointID",
	        "DataElementID", "TemplateIDHigh", "TemplateIDLow" };

	static final String[]	COL_NODEPLUGINS_ALL											= { "DataKey", "DataValue", "PluginID", "PluginExtensionPointID",
	        "NodeID", "TemplateIDHigh", "TemplateIDLow" };

	/**
	 * Positions in COL_PARAMETERPLUGINS_ALL. The parameter columns take 4 to 6 and the node and
	 * template take 7 to 9, so IDX_PMP_PLUGINS_ALL_PARAM_IS_INDEXED = 6 selects
	 * "ParameterIsIndexed".
	 */
	static final int	IDX_PMP_PLUGINS_ALL_DATA_KEY										= 0;
	static final int	IDX_PMP_PLUGINS_ALL_DATA_VALUE									= 1;
	static final int	IDX_PMP_PLUGINS_ALL_PLUGIN_ID										= 2;
	static final int	IDX_PMP_PLUGINS_ALL_PLUGIN_EXTENSION_POINT_ID		= 3;
	static final int	IDX_PMP_PLUGINS_ALL_PARAM_ACCESS_TYPE						= 4;
	static final int	IDX_PMP_PLUGINS_ALL_PARAM_NAME									= 5;
	public static final int	IDX_PMP_PLUGINS_ALL_PARAM_IS_INDEXED						= 6;
	static final int	IDX_PMP_PLUGINS_ALL_NODE_ID											= 7;
	static final int	IDX_PMP_PLUGINS_ALL_TEMPLATE_ID_HIGH						= 8;
	static final int	IDX_PMP_PLUGINS_ALL_TEMPLATE_ID_LOW							= 9;

	public static final String[]	COL_PARAMETERPLUGINS_ALL		= { "DataKey", "DataValue", "PluginID", "PluginExtensionPointID",
	        "ParameterAccessType", "ParameterName", "ParameterIsIndexed", "NodeID", "TemplateIDHigh",
	        "TemplateIDLow" };

	/**
	 * The trailing comma adds no element, so the row has six columns: the four-column key, then
	 * Question and Reply.
	 */
	static final String[]	COL_ENQUIRY_ALL	= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex",
	        "Question", "Reply", };

	/**
	 * The first seven columns are COL_ENQUIRYQUALIFIEDAGENTS_PK, and the agent and org position
	 * names follow at 7 and 8.
	 */
	static final String[]	COL_ENQUIRYQUALIFIEDAGENTS_ALL	= { "InstanceLogIDHigh", "InstanceLogIDLow", "NodeID", "EnquiryIndex",
	        "AgentID", "OrgPosID", "Type", "AgentName", "OrgPosName" };

	/**
	 * Positions 0 to 5 equal IDX_PMP_ALL_* 0 to 5, because both arrays open with the same six
	 * parameter key columns.
	 */
	static final int	IDX_PMP_UA_ALL_ACCESS_TYPE				= 0;
	static final int	IDX_PMP_UA_ALL_NAME								= 1;
	public static final int	IDX_PMP_UA_ALL_IS_INDEXED					= 2;
	static final int	IDX_PMP_UA_ALL_NODE_ID						= 3;
	static final int	IDX_PMP_UA_ALL_TEMPLATE_ID_HIGH		= 4;
	static final int	IDX_PMP_UA_ALL_TEMPLATE_ID_LOW		= 5;
	static final int	IDX_PMP_UA_ALL_UA_KEY							= 6;
	static final int	IDX_PMP_UA_ALL_UA_VALUE						= 7;

	public static final String[]	COL_PARAMETERUA_ALL	= { "AccessType", "Name", "IsIndexed", "NodeID",
	        "TemplateIDHigh", "TemplateIDLow", "UAKey", "UAValue" };

	/**
	 * These open with the same six parameter key columns as well, then Type, ConfKey, ConfValue
	 * and IsFixed at 6 to 9.
	 */
	static final int	IDX_PMP_CONF_ALL_ACCESS_TYPE					= 0;
	static final int	IDX_PMP_CONF_ALL_NAME									= 1;
	public static final int	IDX_PMP_CONF_ALL_IS_INDEXED						= 2;
	static final int	IDX_PMP_CONF_ALL_NODE_ID							= 3;
	static final int	IDX_PMP_CONF_ALL_TEMPLATE_ID_HIGH			= 4;
	static final int	IDX_PMP_CONF_ALL_TEMPLATE_ID_LOW			= 5;
	static final int	IDX_PMP_CONF_ALL_TYPE									= 6;
	static final int	IDX_PMP_CONF_ALL_CONF_KEY							= 7;
	static final int	IDX_PMP_CONF_ALL_CONF_VALUE						= 8;
	public static final int	IDX_PMP_CONF_ALL_IS_FIXED							= 9;

	public static final String[]	COL_PARAMETERCONFIGURATION_ALL	= { "AccessType", "Name", "IsIndexed", "NodeID",
	        "TemplateIDHigh", "TemplateIDLow", "Type", "ConfKey", "ConfValue", "IsFixed" };

	/**
	 * The template pair, then Type and ConfKey (the own key), the value and IsFixed at 5.
	 */
	static final int	IDX_TEMPLATE_CONF_ALL_TEMPLATE_ID_HIGH		= 0;
	static final int	IDX_TEMPLATE_CONF_ALL_TEMPLATE_ID_LOW			= 1;
	static final int	IDX_TEMPLATE_CONF_ALL_TYPE								= 2;
	static final int	IDX_TEMPLATE_CONF_ALL_CONF_KEY						= 3;
	static final int	IDX_TEMPLATE_CONF_ALL_CONF_VALUE					= 4;
	public static final int	IDX_TEMPLATE_CONF_ALL_IS_FIXED						= 5;

	public static final String[]	COL_TEMPLATECONFIGURATION_ALL	= { "TemplateIDHigh", "TemplateIDLow", "Type", "ConfKey",
	        "ConfValue", "IsFixed" };

	/**
	 * The first three positions are COL_TEMPLATECONFIGURATIONDESCRIPTION_PK, and IsOptional sits
	 * last at 5.
	 */
	static final int	IDX_TEMPLATE_CONF_DESC_ALL_TEMPLATE_ID_HIGH	= 0;
	static final int	IDX_TEMPLATE_CONF_DESC_ALL_TEMPLATE_ID_LOW		= 1;
	static final int	IDX_TEMPLATE_CONF_DESC_ALL_ENTRY_NAME					= 2;
	static final int	IDX_TEMPLATE_CONF_DESC_ALL_DESCRIPTION				= 3;
	static final int	IDX_TEMPLATE_CONF_DESC_ALL_DATA_TYPE					= 4;
	public static final int	IDX_TEMPLATE_CONF_DESC_ALL_IS_OPTIONAL				= 5;

	public static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL							= { "TemplateIDHigh", "TemplateIDLow", "EntryName", "Description",
	        "DataType", "IsOptional" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL		= { "TemplateIDHigh", "TemplateIDLow", "EntryName", "Restriction" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL						= { "TemplateIDHigh", "TemplateIDLow", "EntryName", "UAKey",
	        "UAValue" };
	static final String[]	COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL				= { "TemplateIDHigh", "TemplateIDLow", "EntryName", "PluginID",
	        "PluginExtensionPointID", "DataKey", "DataValue" };

	/**
	 * The node and template columns take 0 to 2, and the configuration columns repeat the template
	 * group's order one place later: Type 3, ConfKey 4, ConfValue 5, IsFixed 6.
	 */
	static final int	IDX_EBP_CONF_ALL_NODE_ID									= 0;
	static final int	IDX_EBP_CONF_ALL_TEMPLATE_ID_HIGH					= 1;
	static final int	IDX_EBP_CONF_ALL_TEMPLATE_ID_LOW					= 2;
	static final int	IDX_EBP_CONF_ALL_TYPE											= 3;
	static final int	IDX_EBP_CONF_ALL_CONF_KEY									= 4;
	static final int	IDX_EBP_CONF_ALL_CONF_VALUE								= 5;
	public static final int	IDX_EBP_CONF_ALL_IS_FIXED									= 6;

	public static final String[]	COL_EBPCONFIGURATION_ALL	= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "Type",
	        "ConfKey", "ConfValue", "IsFixed" };

	// EBP plugins
	static final int	IDX_EBP_PLUGINS_ALL_NODE_ID											=	0;
	/**
	 * After node and template, the plugin columns follow COL_EBPPLUGINS_PK order (PluginID,
	 * PluginExtensionPointID, DataKey) at 3 to 5. The other plugin rows begin with DataKey and
	 * DataValue, so their positions cannot be reused here.
	 */
	static final int	IDX_EBP_PLUGINS_ALL_TEMPLATE_ID_HIGH						=	1;
	static final int	IDX_EBP_PLUGINS_ALL_TEMPLATE_ID_LOW							=	2;
	static final int	IDX_EBP_PLUGINS_ALL_PLUGIN_ID										=	3;
	static final int	IDX_EBP_PLUGINS_ALL_PLUGIN_EXTENSION_POINT_ID		=	4;
	static final int	IDX_EBP_PLUGINS_ALL_DATA_KEY										=	5;
	static final int	IDX_EBP_PLUGINS_ALL_DATA_VALUE									=	6;
	public static final int	IDX_EBP_PLUGINS_ALL_IS_INDEXED						=	7;

	public static final String[]	COL_EBPPLUGINS_ALL						=
			{ "NodeID", "TemplateIDHigh", "TemplateIDLow", "PluginID", "PluginExtensionPointID",
			        "DataKey", "DataValue",	"IsIndexed" };

	/**
	 * Path is the only column beyond the five-column class-path key.
	 */
	static final String[]	COL_ACTIVITYCLASSPATH_ALL	= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ActivityEntityType",
	        "Idx", "Path" };
	static final String[]	COL_ACTIVITYATTRIBUTEORIGINS_ALL	= { "NodeID", "TemplateIDHigh", "TemplateIDLow", "ActivityAttribute",
	        "ActivityEntityType" };


	/**
	 * Numbers start at 1 in each code group, so the same value means different things in different
	 * groups; compare a value only against the constants of its own group.
	 */
	public static final int	EBP_TYPE_ACTIVITY	= 1;
	public static final int	EBP_TYPE_SUBPROCESS											= 2;

	public static final int	SUBPROCESS_TYPE_REFERENCED	= 1;
	public static final int	SUBPROCESS_TYPE_FORK	= 2;
	public static final int	SUBPROCESS_TYPE_EMBEDDED													= 3;

	/**
	 * Each test variant is its plain counterpart plus 3: VALUE 1 becomes 4, FROM_PARAMETER 2
	 * becomes 5, and FROM_CONFIGURATION 3 becomes 6.
	 */
	static final int	CONFIGURATION_TYPE_CONFIGURATION_VALUE								= 1;
	static final int	CONFIGURATION_TYPE_CONFIGURATION_FROM_PARAMETER							= 2;
	static final int	CONFIGURATION_TYPE_CONFIGURATION_FROM_CONFIGURATION	= 3;
	static final int	CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE							= 4;
	static final int	CONFIGURATION_TYPE_TESTCONFIGURATION_FROM_PARAMETER						= 5;
	static final int	CONFIGURATION_TYPE_TESTCONFIGURATION_FROM_CONFIGURATION	= 6;

	/**
	 * Three agent roles numbered 1 to 3. They are package-private, unlike the public EBP and
	 * sub-process codes.
	 */
	static final int	ENQUIRY_QA_TYPE_ORIGINATOR	= 1;
	static final int	ENQUIRY_QA_TYPE_RECIPIENT		= 2;
	static final int	ENQUIRY_QA_TYPE_REPLIER			= 3;

	// Constants regarding rs fetch size

	public static final int	RS_FETCH_SIZE_ENTITY_EXISTS	= 2;

	/**
	 * Fetch sizes count rows. The name-based lookups here use larger values (500 for template IDs,
	 * 1000 for filtered instance IDs) than the detail lookups below, most of which are 100 or 50.
	 */
	static final int	RS_FETCH_SIZE_ALL_TEMPLATE_IDS	= 500;

	static final int	RS_FETCH_SIZE_FILTERED_INSTANCE_IDS			= 1000;
	static final int	RS_FETCH_SIZE_FILTERED_INSTANCE_REFS		= 200;

	static final int	RS_FETCH_SIZE_ALL_TEMPLATE_UPDATE_LOCKS	= 200;
	static final int	RS_FETCH_SIZE_ALL_INSTANCE_UPDATE_LOCKS	= 200;
	static final int	RS_FETCH_SIZE_DECISIONS									= 100;
	static final int	RS_FETCH_SIZE_TEMPLATE_ELEMENT_IDS			= 200;
	/**
	 * At 600, the largest of the template element sizes.
	 */
	static final int	RS_FETCH_SIZE_TEMPLATE_DATA_EDGE_IDS		= 600;
	public static final int	RS_FETCH_SIZE_INSTANCE_LWP_IDS					= 200;

	static final int	RS_FETCH_SIZE_NODE_INSTANCES						= 100;
	static final int	RS_FETCH_SIZE_FILTERED_NODE_INSTANCES		= 100;

	static final int	RS_FETCH_SIZE_PARAMETER_NAMES												= 100;
	static final int	RS_FETCH_SIZE_CONFIGURATION_ENTRY_NAMES							= 100;
	static final int	RS_FETCH_SIZE_CONFIGURATION_ENTRIES									= 100;
	static final int	RS_FETCH_SIZE_CONFIGURATION_DESC_RESTRICTIONS				= 50;
	static final int	RS_FETCH_SIZE_PARAMETER_CONFIGURATION_ENTRY_NAMES		= 100;
	static final int	RS_FETCH_SIZE_NODE_ENQUIRY_RECIPIENTS								= 100;
	static final int	RS_FETCH_SIZE_ACTIVITY_CLASSPATH										= 50;
	static final int	RS_FETCH_SIZE_ACTIVITY_ATTRIBUTE_ORIGIN							= 100;

	// User attributes
	static final int RS_FETCH_SIZE_USER_ATTRIBUTE_KEYS	= 500;
	/**
	 * Keys use 500 but full attribute rows use 50, and plugin data and URIs use 50 and 25.
	 */
	static final int RS_FETCH_SIZE_USER_ATTRIBUTES			= 50;

	// Plugins
	static final int	RS_FETCH_SIZE_PLUGIN_DATA	= 50;

	// URIs
	public static final int	RS_FETCH_SIZE_URIS	= 25;


}
