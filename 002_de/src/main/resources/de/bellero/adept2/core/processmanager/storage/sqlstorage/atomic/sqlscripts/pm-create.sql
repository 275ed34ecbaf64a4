-- Creates the tables of the SQL process manager storage (SQLStorage) on an empty database,
-- directly at the latest schema version.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).
--
-- UUIDs are stored as pairs of BIGINT columns (...High: most, ...Low: least significant bits).
-- Rows that belong to a template, node, parameter, EBP, activity, decision, data element, data
-- edge, edge or instance are removed with it (ON DELETE CASCADE); data edges, edges and
-- parameters are deleted by the code before their nodes, data elements and templates.

-- ----------------------------------------------------------------------- templates

CREATE TABLE PMTemplate (
	IDHigh {type BIGINT} NOT NULL,
	IDLow {type BIGINT} NOT NULL,
	Description {type LONGVARCHAR},
	InstanceNameTemplate {type VARCHAR(1024)},
	Name {type VARCHAR(254)},
	ProcessType {type VARCHAR(254)},
	SupervisorAgentID {type BIGINT},
	SupervisorAgentName {type VARCHAR(254)},
	SupervisorOrgPosID {type BIGINT},
	SupervisorOrgPosName {type VARCHAR(254)},
	Version {type VARCHAR(254)},
	StartNodeID {type INTEGER},
	EndNodeID {type INTEGER},
	ID {type VARCHAR(40)},
	CONSTRAINT PM_Template_PK PRIMARY KEY (IDHigh, IDLow)
);

CREATE TABLE PMTemplateStatus (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	BuildTimeState {type BIGINT},
	SubProcessUsage {type BIGINT},
	TopLevelUsage {type BOOLEAN},
	IsDerivable {type BOOLEAN},
	DerivableComment {type LONGVARCHAR},
	TlOutdated {type BOOLEAN},
	SpOutdated {type BOOLEAN},
	TlInstantiable {type BOOLEAN},
	SpInstantiable {type BOOLEAN},
	TlInstancesMigratable {type BOOLEAN},
	SpInstancesMigratable {type BOOLEAN},
	TlInstancesChangeable {type BOOLEAN},
	SpInstancesChangeable {type BOOLEAN},
	TlOutdatedComment {type LONGVARCHAR},
	SpOutdatedComment {type LONGVARCHAR},
	TlInstantiableComment {type LONGVARCHAR},
	SpInstantiableComment {type LONGVARCHAR},
	TlInstancesMigratableComment {type LONGVARCHAR},
	SpInstancesMigratableComment {type LONGVARCHAR},
	TlInstancesChangeableComment {type LONGVARCHAR},
	SpInstancesChangeableComment {type LONGVARCHAR},
	StarterRule {type LONGVARCHAR},
	CONSTRAINT PM_TemplateStatus_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_TemplateStatus_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMTemplateUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_TemplateUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PM_TemplateUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMTemplatePlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PM_TemplatePlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_TemplatePlugins_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMTemplateLocks (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	AgentID {type BIGINT},
	AgentName {type VARCHAR(254)},
	OrgPosID {type BIGINT},
	OrgPosName {type VARCHAR(254)},
	LockCount {type INTEGER},
	CONSTRAINT PM_TemplateLocks_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMTemplateConfiguration (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	Type {type INTEGER} NOT NULL,
	ConfKey {type VARCHAR(254)} NOT NULL,
	ConfValue {type LONGVARCHAR},
	IsFixed {type BOOLEAN},
	CONSTRAINT PM_TemplateConf_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, Type, ConfKey),
	CONSTRAINT PM_TemplateConf_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMTemplateConfDescription (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	Description {type LONGVARCHAR},
	DataType {type INTEGER},
	IsOptional {type BOOLEAN},
	CONSTRAINT PM_TemplateConfDesc_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName),
	CONSTRAINT PM_TemplateConfDesc_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMTemplateConfDescRestriction (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	Restriction {type VARCHAR(1024)} NOT NULL,
	CONSTRAINT PM_TemplateConfDescRes_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, Restriction),
	CONSTRAINT PM_TemplateConfDescRes_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EntryName) REFERENCES PMTemplateConfDescription (TemplateIDHigh, TemplateIDLow, EntryName) ON DELETE CASCADE
);

CREATE TABLE PMTemplateConfDescUA (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_TemplateConfDescUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, UAKey),
	CONSTRAINT PM_TemplateConfDescUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EntryName) REFERENCES PMTemplateConfDescription (TemplateIDHigh, TemplateIDLow, EntryName) ON DELETE CASCADE
);

CREATE TABLE PMTemplateConfDescPlugins (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	CONSTRAINT PM_TemplateConfDescPlugins_UQ UNIQUE (TemplateIDHigh, TemplateIDLow, EntryName, PluginID, PluginExtensionPointID, DataKey),
	CONSTRAINT PM_TemplateConfDescPlugins_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EntryName) REFERENCES PMTemplateConfDescription (TemplateIDHigh, TemplateIDLow, EntryName) ON DELETE CASCADE
);

CREATE TABLE PMNode (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ID {type INTEGER} NOT NULL,
	IconIDHigh {type BIGINT},
	IconIDLow {type BIGINT},
	IsAutoStart {type BOOLEAN},
	BranchID {type INTEGER},
	CorrespondingBlockNodeID {type INTEGER},
	Description {type LONGVARCHAR},
	Name {type VARCHAR(254)},
	GroupName {type VARCHAR(254)},
	GroupExecutionContext {type LONGVARCHAR},
	SplitNodeID {type INTEGER},
	StaffAssignmentRule {type LONGVARCHAR},
	Type {type INTEGER},
	TopologicalID {type INTEGER},
	CONSTRAINT PM_Node_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, ID),
	CONSTRAINT PM_Node_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMNodeUserAttributes (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_NodeUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PM_NodeUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PMNodePlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PM_NodePlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_NodePlugins_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PMProcessModelParameter (
	AccessType {type INTEGER} NOT NULL,
	Name {type VARCHAR(254)} NOT NULL,
	IsIndexed {type BOOLEAN} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ConnectorDisabled {type BOOLEAN},
	DataType {type INTEGER},
	DefaultValue {type LONGVARCHAR},
	Description {type LONGVARCHAR},
	IdentifierIDHigh {type BIGINT},
	IdentifierIDLow {type BIGINT},
	IsDecisionParameter {type BOOLEAN},
	IsFailure {type BOOLEAN},
	IsOptional {type BOOLEAN},
	IsVirtual {type BOOLEAN},
	UserDefinedDataType {type VARCHAR(254)},
	CONSTRAINT PM_Parameter_PK PRIMARY KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_Parameter_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PMParameterConfiguration (
	AccessType {type INTEGER} NOT NULL,
	Name {type VARCHAR(254)} NOT NULL,
	IsIndexed {type BOOLEAN} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	Type {type INTEGER} NOT NULL,
	ConfKey {type VARCHAR(254)} NOT NULL,
	ConfValue {type LONGVARCHAR},
	IsFixed {type BOOLEAN},
	CONSTRAINT PM_ParameterConf_PK PRIMARY KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow, Type, ConfKey),
	CONSTRAINT PM_ParameterConf_FK FOREIGN KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMProcessModelParameter (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMParameterUserAttributes (
	AccessType {type INTEGER} NOT NULL,
	Name {type VARCHAR(254)} NOT NULL,
	IsIndexed {type BOOLEAN} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_ParameterUA_PK PRIMARY KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PM_ParameterUA_FK FOREIGN KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMProcessModelParameter (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMParameterPlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	ParameterAccessType {type INTEGER} NOT NULL,
	ParameterName {type VARCHAR(254)} NOT NULL,
	ParameterIsIndexed {type BOOLEAN} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PM_ParameterPlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, ParameterAccessType, ParameterName, ParameterIsIndexed, NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_ParameterPlugins_FK FOREIGN KEY (ParameterAccessType, ParameterName, ParameterIsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMProcessModelParameter (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMExecutableBusinessProcess (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	IsCloseable {type BOOLEAN},
	IsSuspendable {type BOOLEAN},
	IsResettable {type BOOLEAN},
	Type {type INTEGER},
	CONSTRAINT PM_EBP_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_EBP_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PMEBPUserAttributes (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	IsLWP {type BOOLEAN} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_EBPUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, IsLWP, UAKey),
	CONSTRAINT PM_EBPUA_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMEBPConfiguration (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	Type {type INTEGER} NOT NULL,
	ConfKey {type VARCHAR(254)} NOT NULL,
	ConfValue {type LONGVARCHAR},
	IsFixed {type BOOLEAN},
	CONSTRAINT PM_EBPConf_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, Type, ConfKey),
	CONSTRAINT PM_EBPConf_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMEBPPlugins (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	IsIndexed {type BOOLEAN} NOT NULL,
	CONSTRAINT PM_EBPPlugins_UQ UNIQUE (NodeID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey, IsIndexed),
	CONSTRAINT PM_EBPPlugins_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMActivity (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	IDHigh {type BIGINT},
	IDLow {type BIGINT},
	Name {type VARCHAR(254)},
	ConfSetName {type VARCHAR(254)},
	Description {type LONGVARCHAR},
	ECName {type VARCHAR(1024)},
	GUIContextID {type VARCHAR(254)},
	IconIDHigh {type BIGINT},
	IconIDLow {type BIGINT},
	ImplementationClass {type VARCHAR(1024)},
	IsDecisionActivity {type BOOLEAN},
	ClassLoaderUsage {type SMALLINT},
	OperationName {type VARCHAR(254)},
	ParameterChangePolicy {type INTEGER},
	SupportsTestExecution {type BOOLEAN},
	SupportsViewOnly {type BOOLEAN},
	SystemComponent {type BLOB},
	CONSTRAINT PM_Activity_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_Activity_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMActivityClassPath (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ActivityEntityType {type INTEGER} NOT NULL,
	Idx {type INTEGER} NOT NULL,
	Path {type VARCHAR(4000)},
	CONSTRAINT PM_ActivityClassPath_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, ActivityEntityType, Idx),
	CONSTRAINT PM_ActivityClassPath_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMActivity (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMActivityAttributeOrigins (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ActivityAttribute {type INTEGER} NOT NULL,
	ActivityEntityType {type INTEGER},
	CONSTRAINT PM_ActivityAttrOrigins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, ActivityAttribute),
	CONSTRAINT PM_ActivityAttrOrigins_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMActivity (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMDecisionActivityStatement (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	DecisionID {type BIGINT} NOT NULL,
	DecisionLabel {type VARCHAR(1024)},
	DecisionStatement {type LONGVARCHAR},
	EdgeCode {type BIGINT},
	CONSTRAINT PM_DecActStmt_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID),
	CONSTRAINT PM_DecActStmt_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMActivity (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMDecActStatementPlugins (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DecisionID {type BIGINT} NOT NULL,
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	CONSTRAINT PM_DecActStmtPlugins_UQ UNIQUE (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, PluginID, PluginExtensionPointID, DataKey),
	CONSTRAINT PM_DecActStmtPlugins_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) REFERENCES PMDecisionActivityStatement (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) ON DELETE CASCADE
);

CREATE TABLE PMDecActStmtUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DecisionID {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_DecActStmtUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID, UAKey),
	CONSTRAINT PM_DecActStmtUA_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) REFERENCES PMDecisionActivityStatement (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) ON DELETE CASCADE
);

CREATE TABLE PMSubProcess (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ReferencedTemplateIDHigh {type BIGINT},
	ReferencedTemplateIDLow {type BIGINT},
	IsVarPar {type BOOLEAN},
	Type {type INTEGER},
	CONSTRAINT PM_SubProcess_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_SubProcess_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PMExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE INDEX PM_SubProcessRef_IX ON PMSubProcess (ReferencedTemplateIDHigh, ReferencedTemplateIDLow, Type);

CREATE TABLE PMDataElement (
	ID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	DataType {type INTEGER},
	Description {type LONGVARCHAR},
	IconIDHigh {type BIGINT},
	IconIDLow {type BIGINT},
	IdentifierIDHigh {type BIGINT},
	IdentifierIDLow {type BIGINT},
	Name {type VARCHAR(254)},
	IsPublic {type BOOLEAN},
	UDTName {type VARCHAR(254)},
	IsVirtual {type BOOLEAN},
	CONSTRAINT PM_DataElement_PK PRIMARY KEY (ID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_DataElement_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PMTemplate (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PMDataElementUserAttributes (
	DataElementID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_DataElementUA_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PM_DataElementUA_FK FOREIGN KEY (DataElementID, TemplateIDHigh, TemplateIDLow) REFERENCES PMDataElement (ID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMDataElementPlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataElementID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PM_DataElementPlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, DataElementID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PM_DataElementPlugins_FK FOREIGN KEY (DataElementID, TemplateIDHigh, TemplateIDLow) REFERENCES PMDataElement (ID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PMDataEdge (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DataElementID {type INTEGER} NOT NULL,
	AccessType {type INTEGER} NOT NULL,
	ConnectorDisabled {type BOOLEAN},
	IsOptional {type BOOLEAN},
	ParameterName {type VARCHAR(254)},
	ParameterIsIndexed {type BOOLEAN},
	CONSTRAINT PM_DataEdge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType),
	CONSTRAINT PM_DataEdge_FK1 FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID),
	CONSTRAINT PM_DataEdge_FK2 FOREIGN KEY (DataElementID, TemplateIDHigh, TemplateIDLow) REFERENCES PMDataElement (ID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PMDataEdgeUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DataElementID {type INTEGER} NOT NULL,
	AccessType {type INTEGER} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_DataEdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType, UAKey),
	CONSTRAINT PM_DataEdgeUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType) REFERENCES PMDataEdge (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType) ON DELETE CASCADE
);

CREATE TABLE PMEdge (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	SourceNodeID {type INTEGER} NOT NULL,
	EndNodeID {type INTEGER} NOT NULL,
	EdgeCode {type BIGINT},
	Type {type INTEGER},
	CONSTRAINT PM_Edge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID),
	CONSTRAINT PM_Edge_FK1 FOREIGN KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID),
	CONSTRAINT PM_Edge_FK2 FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EndNodeID) REFERENCES PMNode (TemplateIDHigh, TemplateIDLow, ID)
);

CREATE TABLE PMEdgeUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	SourceNodeID {type INTEGER} NOT NULL,
	EndNodeID {type INTEGER} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_EdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID, UAKey),
	CONSTRAINT PM_EdgeUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID) REFERENCES PMEdge (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID) ON DELETE CASCADE
);

-- ----------------------------------------------------------------------- instances

CREATE TABLE PMInstance (
	LogIDHigh {type BIGINT} NOT NULL,
	LogIDLow {type BIGINT} NOT NULL,
	IDHigh {type BIGINT} NOT NULL,
	IDLow {type BIGINT} NOT NULL,
	InitiatorAgentID {type BIGINT},
	InitiatorAgentName {type VARCHAR(254)},
	InitiatorOrgPosID {type BIGINT},
	InitiatorOrgPosName {type VARCHAR(254)},
	InitiatorUserSessionID {type VARCHAR(254)},
	IsModified {type BOOLEAN},
	Name {type VARCHAR(1024)},
	CreationTime {type BIGINT},
	SupervisorAgentID {type BIGINT},
	SupervisorAgentName {type VARCHAR(254)},
	SupervisorOrgPosID {type BIGINT},
	SupervisorOrgPosName {type VARCHAR(254)},
	BaseTemplateIDHigh {type BIGINT},
	BaseTemplateIDLow {type BIGINT},
	TemplateIDHigh {type BIGINT},
	TemplateIDLow {type BIGINT},
	LogID {type VARCHAR(40)},
	ID {type VARCHAR(40)},
	CONSTRAINT PM_Instance_PK PRIMARY KEY (LogIDHigh, LogIDLow)
);

CREATE INDEX PM_InstanceID_IX ON PMInstance (IDHigh, IDLow);

CREATE INDEX PM_InstanceTemplate_IX ON PMInstance (TemplateIDHigh, TemplateIDLow);

CREATE INDEX PM_InstanceBaseTemplate_IX ON PMInstance (BaseTemplateIDHigh, BaseTemplateIDLow);

CREATE TABLE PMInstanceStatus (
	InstanceIDHigh {type BIGINT} NOT NULL,
	InstanceIDLow {type BIGINT} NOT NULL,
	MigrationStatus {type INTEGER},
	MigrationStatusDate {type BIGINT},
	MigrationComment {type VARCHAR(4000)},
	ExecutionStatus {type INTEGER},
	ExecutionStatusDate {type BIGINT},
	ExecutionComment {type VARCHAR(4000)},
	CONSTRAINT PM_InstanceStatus_PK PRIMARY KEY (InstanceIDHigh, InstanceIDLow)
);

CREATE TABLE PMInstanceLocks (
	InstanceIDHigh {type BIGINT} NOT NULL,
	InstanceIDLow {type BIGINT} NOT NULL,
	AgentID {type BIGINT},
	AgentName {type VARCHAR(254)},
	OrgPosID {type BIGINT},
	OrgPosName {type VARCHAR(254)},
	LockCount {type INTEGER},
	CONSTRAINT PM_InstanceLocks_PK PRIMARY KEY (InstanceIDHigh, InstanceIDLow)
);

CREATE TABLE PMInstanceUserAttributes (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PM_InstanceUA_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, UAKey),
	CONSTRAINT PM_InstanceUA_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMInstancePlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PM_InstancePlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, InstanceLogIDHigh, InstanceLogIDLow),
	CONSTRAINT PM_InstancePlugins_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMInstanceTerminationURIs (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	URI {type VARCHAR(1024)} NOT NULL,
	CONSTRAINT PM_InstanceTermURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, URI),
	CONSTRAINT PM_InstanceTermURIs_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMNodeInstanceData (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	Iteration {type INTEGER},
	ExecutionMode {type INTEGER},
	State {type INTEGER},
	AgentID {type BIGINT},
	AgentName {type VARCHAR(254)},
	OrgPosID {type BIGINT},
	OrgPosName {type VARCHAR(254)},
	UserSessionID {type VARCHAR(254)},
	CONSTRAINT PM_NodeInstanceData_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID),
	CONSTRAINT PM_NodeInstanceData_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMNIDRunManURIs (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	URI {type VARCHAR(1024)} NOT NULL,
	CONSTRAINT PM_NIDRunManURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, URI),
	CONSTRAINT PM_NIDRunManURIs_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMEnquiry (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	EnquiryIndex {type INTEGER} NOT NULL,
	Question {type CLOB},
	Reply {type CLOB},
	CONSTRAINT PM_Enquiry_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, EnquiryIndex),
	CONSTRAINT PM_Enquiry_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMEnquiryQualifiedAgents (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	EnquiryIndex {type INTEGER} NOT NULL,
	AgentID {type BIGINT} NOT NULL,
	OrgPosID {type BIGINT} NOT NULL,
	Type {type INTEGER} NOT NULL,
	AgentName {type VARCHAR(254)},
	OrgPosName {type VARCHAR(254)},
	CONSTRAINT PM_EnquiryQA_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, EnquiryIndex, AgentID, OrgPosID, Type),
	CONSTRAINT PM_EnquiryQA_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, EnquiryIndex) REFERENCES PMEnquiry (InstanceLogIDHigh, InstanceLogIDLow, NodeID, EnquiryIndex) ON DELETE CASCADE
);

CREATE TABLE PMLWPInstance (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	Iteration {type INTEGER} NOT NULL,
	ListIndex {type INTEGER} NOT NULL,
	ChildInstanceIDHigh {type BIGINT},
	ChildInstanceIDLow {type BIGINT},
	CONSTRAINT PM_LWPInstance_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, NodeID, Iteration, ListIndex),
	CONSTRAINT PM_LWPInstance_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMParentEBPInstanceReference (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	EBPType {type INTEGER},
	Iteration {type INTEGER},
	NodeID {type INTEGER},
	ParentInstanceIDHigh {type BIGINT},
	ParentInstanceIDLow {type BIGINT},
	CONSTRAINT PM_ParentEBPInstRef_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow),
	CONSTRAINT PM_ParentEBPInstRef_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMInstance (LogIDHigh, LogIDLow) ON DELETE CASCADE
);

CREATE INDEX PM_ParentEBPInstRefParent_IX ON PMParentEBPInstanceReference (ParentInstanceIDHigh, ParentInstanceIDLow);

CREATE TABLE PMEBPInstRefRunManURIs (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	URI {type VARCHAR(1024)} NOT NULL,
	CONSTRAINT PM_EBPInstRefRunManURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, URI),
	CONSTRAINT PM_EBPInstRefRunManURIs_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMParentEBPInstanceReference (InstanceLogIDHigh, InstanceLogIDLow) ON DELETE CASCADE
);

CREATE TABLE PMEBPInstRefExManURIs (
	InstanceLogIDHigh {type BIGINT} NOT NULL,
	InstanceLogIDLow {type BIGINT} NOT NULL,
	URI {type VARCHAR(1024)} NOT NULL,
	CONSTRAINT PM_EBPInstRefExManURIs_PK PRIMARY KEY (InstanceLogIDHigh, InstanceLogIDLow, URI),
	CONSTRAINT PM_EBPInstRefExManURIs_FK FOREIGN KEY (InstanceLogIDHigh, InstanceLogIDLow) REFERENCES PMParentEBPInstanceReference (InstanceLogIDHigh, InstanceLogIDLow) ON DELETE CASCADE
);

-- ----------------------------------------------------------------------- view

-- The subprocess references of all templates with the states of both ends (read by SQLHelpRead
-- and SQLInstanceStorage).
CREATE VIEW PMAllTemplateReferences AS
	SELECT t.IDHigh, t.IDLow, t.Name, t.Version,
		sp.ReferencedTemplateIDHigh, sp.ReferencedTemplateIDLow, sp.Type,
		st.TlOutdated, st.SpOutdated, st.TlInstantiable, st.SpInstantiable,
		st.TopLevelUsage, st.SubProcessUsage,
		refst.TlInstantiable AS RefTlInstantiable, refst.SpInstantiable AS RefSpInstantiable
	FROM PMTemplate t
	JOIN PMSubProcess sp ON sp.TemplateIDHigh = t.IDHigh AND sp.TemplateIDLow = t.IDLow
	LEFT OUTER JOIN PMTemplateStatus st ON st.TemplateIDHigh = t.IDHigh AND st.TemplateIDLow = t.IDLow
	LEFT OUTER JOIN PMTemplateStatus refst ON refst.TemplateIDHigh = sp.ReferencedTemplateIDHigh
		AND refst.TemplateIDLow = sp.ReferencedTemplateIDLow;
