-- Creates the tables of the SQL process repository storage (SqlStorage) on an empty database,
-- directly at the latest schema version.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).
--
-- The template tables have the same layout as those of the process manager (prefix PR_ instead
-- of PM). UUIDs are stored as pairs of BIGINT columns (...High: most, ...Low: least significant
-- bits).

-- ----------------------------------------------------------------------- templates

CREATE TABLE PR_Template (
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
	CONSTRAINT PR_Template_PK PRIMARY KEY (IDHigh, IDLow)
);

CREATE TABLE PR_TemplateStatus (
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
	CONSTRAINT PR_TemplateStatus_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_TemplateStatus_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_TemplateUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_TemplateUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PR_TemplateUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_TemplatePlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PR_TemplatePlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_TemplatePlugins_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_TemplateLocks (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	AgentID {type BIGINT},
	AgentName {type VARCHAR(254)},
	OrgPosID {type BIGINT},
	OrgPosName {type VARCHAR(254)},
	LockCount {type INTEGER},
	CONSTRAINT PR_TemplateLocks_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_TemplateConfiguration (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	Type {type INTEGER} NOT NULL,
	ConfKey {type VARCHAR(254)} NOT NULL,
	ConfValue {type LONGVARCHAR},
	IsFixed {type BOOLEAN},
	CONSTRAINT PR_TemplateConf_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, Type, ConfKey),
	CONSTRAINT PR_TemplateConf_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_TemplateConfDescription (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	Description {type LONGVARCHAR},
	DataType {type INTEGER},
	IsOptional {type BOOLEAN},
	CONSTRAINT PR_TemplateConfDesc_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName),
	CONSTRAINT PR_TemplateConfDesc_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_TemplateConfDescRestriction (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	Restriction {type VARCHAR(1024)} NOT NULL,
	CONSTRAINT PR_TemplateConfDescRes_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, Restriction),
	CONSTRAINT PR_TemplateConfDescRes_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EntryName) REFERENCES PR_TemplateConfDescription (TemplateIDHigh, TemplateIDLow, EntryName) ON DELETE CASCADE
);

CREATE TABLE PR_TemplateConfDescUA (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_TemplateConfDescUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, EntryName, UAKey),
	CONSTRAINT PR_TemplateConfDescUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EntryName) REFERENCES PR_TemplateConfDescription (TemplateIDHigh, TemplateIDLow, EntryName) ON DELETE CASCADE
);

CREATE TABLE PR_TemplateConfDescPlugins (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	EntryName {type VARCHAR(254)} NOT NULL,
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	CONSTRAINT PR_TemplateConfDescPlugins_UQ UNIQUE (TemplateIDHigh, TemplateIDLow, EntryName, PluginID, PluginExtensionPointID, DataKey),
	CONSTRAINT PR_TemplateConfDescPlugins_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EntryName) REFERENCES PR_TemplateConfDescription (TemplateIDHigh, TemplateIDLow, EntryName) ON DELETE CASCADE
);

CREATE TABLE PR_Node (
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
	CONSTRAINT PR_Node_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, ID),
	CONSTRAINT PR_Node_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_NodeUserAttributes (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_NodeUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PR_NodeUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PR_NodePlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PR_NodePlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_NodePlugins_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PR_ProcessModelParameter (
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
	CONSTRAINT PR_Parameter_PK PRIMARY KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_Parameter_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PR_ParameterConfiguration (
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
	CONSTRAINT PR_ParameterConf_PK PRIMARY KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow, Type, ConfKey),
	CONSTRAINT PR_ParameterConf_FK FOREIGN KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ProcessModelParameter (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_ParameterUserAttributes (
	AccessType {type INTEGER} NOT NULL,
	Name {type VARCHAR(254)} NOT NULL,
	IsIndexed {type BOOLEAN} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_ParameterUA_PK PRIMARY KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PR_ParameterUA_FK FOREIGN KEY (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ProcessModelParameter (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_ParameterPlugins (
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
	CONSTRAINT PR_ParameterPlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, ParameterAccessType, ParameterName, ParameterIsIndexed, NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_ParameterPlugins_FK FOREIGN KEY (ParameterAccessType, ParameterName, ParameterIsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ProcessModelParameter (AccessType, Name, IsIndexed, NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_ExecutableBusinessProcess (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	IsCloseable {type BOOLEAN},
	IsSuspendable {type BOOLEAN},
	IsResettable {type BOOLEAN},
	Type {type INTEGER},
	CONSTRAINT PR_EBP_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_EBP_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID) ON DELETE CASCADE
);

CREATE TABLE PR_EBPUserAttributes (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	IsLWP {type BOOLEAN} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_EBPUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, IsLWP, UAKey),
	CONSTRAINT PR_EBPUA_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_EBPConfiguration (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	Type {type INTEGER} NOT NULL,
	ConfKey {type VARCHAR(254)} NOT NULL,
	ConfValue {type LONGVARCHAR},
	IsFixed {type BOOLEAN},
	CONSTRAINT PR_EBPConf_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, Type, ConfKey),
	CONSTRAINT PR_EBPConf_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_EBPPlugins (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	IsIndexed {type BOOLEAN} NOT NULL,
	CONSTRAINT PR_EBPPlugins_UQ UNIQUE (NodeID, TemplateIDHigh, TemplateIDLow, PluginID, PluginExtensionPointID, DataKey, IsIndexed),
	CONSTRAINT PR_EBPPlugins_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_Activity (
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
	CONSTRAINT PR_Activity_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_Activity_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_ActivityClassPath (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ActivityEntityType {type INTEGER} NOT NULL,
	Idx {type INTEGER} NOT NULL,
	Path {type VARCHAR(4000)},
	CONSTRAINT PR_ActivityClassPath_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, ActivityEntityType, Idx),
	CONSTRAINT PR_ActivityClassPath_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_Activity (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_ActivityAttributeOrigins (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ActivityAttribute {type INTEGER} NOT NULL,
	ActivityEntityType {type INTEGER},
	CONSTRAINT PR_ActivityAttrOrigins_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, ActivityAttribute),
	CONSTRAINT PR_ActivityAttrOrigins_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_Activity (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_DecisionActivityStatement (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	DecisionID {type BIGINT} NOT NULL,
	DecisionLabel {type VARCHAR(1024)},
	DecisionStatement {type LONGVARCHAR},
	EdgeCode {type BIGINT},
	CONSTRAINT PR_DecActStmt_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID),
	CONSTRAINT PR_DecActStmt_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_Activity (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_DecActStatementPlugins (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DecisionID {type BIGINT} NOT NULL,
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	CONSTRAINT PR_DecActStmtPlugins_UQ UNIQUE (TemplateIDHigh, TemplateIDLow, NodeID, DecisionID, PluginID, PluginExtensionPointID, DataKey),
	CONSTRAINT PR_DecActStmtPlugins_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) REFERENCES PR_DecisionActivityStatement (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) ON DELETE CASCADE
);

CREATE TABLE PR_DecActStmtUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DecisionID {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_DecActStmtUA_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID, UAKey),
	CONSTRAINT PR_DecActStmtUA_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) REFERENCES PR_DecisionActivityStatement (NodeID, TemplateIDHigh, TemplateIDLow, DecisionID) ON DELETE CASCADE
);

CREATE TABLE PR_SubProcess (
	NodeID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ReferencedTemplateIDHigh {type BIGINT},
	ReferencedTemplateIDLow {type BIGINT},
	IsVarPar {type BOOLEAN},
	Type {type INTEGER},
	CONSTRAINT PR_SubProcess_PK PRIMARY KEY (NodeID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_SubProcess_FK FOREIGN KEY (NodeID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_ExecutableBusinessProcess (NodeID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE INDEX PR_SubProcessRef_IX ON PR_SubProcess (ReferencedTemplateIDHigh, ReferencedTemplateIDLow, Type);

CREATE TABLE PR_DataElement (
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
	CONSTRAINT PR_DataElement_PK PRIMARY KEY (ID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_DataElement_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow) REFERENCES PR_Template (IDHigh, IDLow) ON DELETE CASCADE
);

CREATE TABLE PR_DataElementUserAttributes (
	DataElementID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_DataElementUA_PK PRIMARY KEY (DataElementID, TemplateIDHigh, TemplateIDLow, UAKey),
	CONSTRAINT PR_DataElementUA_FK FOREIGN KEY (DataElementID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_DataElement (ID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_DataElementPlugins (
	DataKey {type VARCHAR(254)},
	DataValue {type LONGVARCHAR},
	PluginID {type VARCHAR(254)} NOT NULL,
	PluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	DataElementID {type INTEGER} NOT NULL,
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	CONSTRAINT PR_DataElementPlugins_UQ UNIQUE (DataKey, PluginID, PluginExtensionPointID, DataElementID, TemplateIDHigh, TemplateIDLow),
	CONSTRAINT PR_DataElementPlugins_FK FOREIGN KEY (DataElementID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_DataElement (ID, TemplateIDHigh, TemplateIDLow) ON DELETE CASCADE
);

CREATE TABLE PR_DataEdge (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DataElementID {type INTEGER} NOT NULL,
	AccessType {type INTEGER} NOT NULL,
	ConnectorDisabled {type BOOLEAN},
	IsOptional {type BOOLEAN},
	ParameterName {type VARCHAR(254)},
	ParameterIsIndexed {type BOOLEAN},
	CONSTRAINT PR_DataEdge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType),
	CONSTRAINT PR_DataEdge_FK1 FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID),
	CONSTRAINT PR_DataEdge_FK2 FOREIGN KEY (DataElementID, TemplateIDHigh, TemplateIDLow) REFERENCES PR_DataElement (ID, TemplateIDHigh, TemplateIDLow)
);

CREATE TABLE PR_DataEdgeUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	NodeID {type INTEGER} NOT NULL,
	DataElementID {type INTEGER} NOT NULL,
	AccessType {type INTEGER} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_DataEdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType, UAKey),
	CONSTRAINT PR_DataEdgeUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType) REFERENCES PR_DataEdge (TemplateIDHigh, TemplateIDLow, NodeID, DataElementID, AccessType) ON DELETE CASCADE
);

CREATE TABLE PR_Edge (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	SourceNodeID {type INTEGER} NOT NULL,
	EndNodeID {type INTEGER} NOT NULL,
	EdgeCode {type BIGINT},
	Type {type INTEGER},
	CONSTRAINT PR_Edge_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID),
	CONSTRAINT PR_Edge_FK1 FOREIGN KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID),
	CONSTRAINT PR_Edge_FK2 FOREIGN KEY (TemplateIDHigh, TemplateIDLow, EndNodeID) REFERENCES PR_Node (TemplateIDHigh, TemplateIDLow, ID)
);

CREATE TABLE PR_EdgeUserAttributes (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	SourceNodeID {type INTEGER} NOT NULL,
	EndNodeID {type INTEGER} NOT NULL,
	UAKey {type VARCHAR(254)} NOT NULL,
	UAValue {type LONGVARCHAR},
	CONSTRAINT PR_EdgeUA_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID, UAKey),
	CONSTRAINT PR_EdgeUA_FK FOREIGN KEY (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID) REFERENCES PR_Edge (TemplateIDHigh, TemplateIDLow, SourceNodeID, EndNodeID) ON DELETE CASCADE
);

-- ----------------------------------------------------------------------- process types, proxies, deployments, locks

CREATE TABLE PR_ProcessType (
	ProcessTypeID {type BIGINT} NOT NULL,
	Name {type VARCHAR(254)} NOT NULL,
	TemplateIDHigh {type BIGINT},
	TemplateIDLow {type BIGINT},
	CONSTRAINT PR_ProcessType_PK PRIMARY KEY (ProcessTypeID),
	CONSTRAINT PR_ProcessType_UQ UNIQUE (Name)
);

CREATE TABLE PR_Proxy (
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	ProcessTypeID {type BIGINT},
	ParentTemplateIDHigh {type BIGINT},
	ParentTemplateIDLow {type BIGINT},
	CreationTime {type BIGINT},
	ModificationTime {type BIGINT},
	InternalVersion {type VARCHAR(254)},
	CONSTRAINT PR_Proxy_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

CREATE INDEX PR_ProxyParent_IX ON PR_Proxy (ParentTemplateIDHigh, ParentTemplateIDLow);

CREATE TABLE PR_Deployment (
	URI {type VARCHAR(1024)},
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	SetPosition {type INTEGER} NOT NULL,
	ArrPosition {type INTEGER} NOT NULL,
	CONSTRAINT PR_Deployment_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow, SetPosition, ArrPosition)
);

CREATE TABLE PR_Lock (
	LockCount {type INTEGER},
	TemplateIDHigh {type BIGINT} NOT NULL,
	TemplateIDLow {type BIGINT} NOT NULL,
	LockingAgentID {type BIGINT},
	LockingOrgPosID {type BIGINT},
	LockingAgentName {type VARCHAR(254)},
	LockingOrgPosName {type VARCHAR(254)},
	CONSTRAINT PR_Lock_PK PRIMARY KEY (TemplateIDHigh, TemplateIDLow)
);

-- The IDs of the process types (SqlHelpWritePr).
{createSeq "PR_ProcessTypeId" start=1};
