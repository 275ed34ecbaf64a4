-- Creates the tables of the database worklist manager storage (DBWorklistManagerStorage,
-- DBWorklistStorage, DBWorklistItemStorage) on an empty database, directly at the latest schema
-- version. The script is executed as one batch.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).
--
-- UUIDs are stored as pairs of BIGINT columns (..H/.._h: most, ..L/.._l: least significant
-- bits); times are milliseconds (BIGINT); XML documents (user attributes, configurations, plugin
-- data) are stored as bytes (a single 0 byte for none).

-- ----------------------------------------------------------------------- worklists

CREATE TABLE wl_iwl (
	idH {type BIGINT} NOT NULL,
	idL {type BIGINT} NOT NULL,
	nextClientWorklistId {type BIGINT} NOT NULL,
	agentID {type BIGINT},
	orgPositionID {type BIGINT},
	agentName {type VARCHAR(255)},
	orgPositionName {type VARCHAR(255)},
	revision {type BIGINT},
	absenceFrom {type BIGINT},
	absenceTo {type BIGINT},
	substitutionRule {type LONGVARCHAR},
	noSubstitution {type BOOLEAN} NOT NULL,
	serializedUserAttributes {type BLOB},
	serializedWorklistConfig {type BLOB},
	updateThreshold {type INTEGER},
	incUpdateThreshold {type INTEGER},
	updateUserAttributes {type BLOB},
	CONSTRAINT WL_Iwl_PK PRIMARY KEY (idH, idL)
);

-- The update intervals of a worklist by priority.
CREATE TABLE wl_thres (
	priority {type INTEGER} NOT NULL,
	interval_ {type BIGINT},
	idH {type BIGINT} NOT NULL,
	idL {type BIGINT} NOT NULL,
	CONSTRAINT WL_Thres_PK PRIMARY KEY (idH, idL, priority),
	CONSTRAINT WL_Thres_Iwl_FK FOREIGN KEY (idH, idL) REFERENCES wl_iwl (idH, idL) ON DELETE CASCADE
);

-- ----------------------------------------------------------------------- worklist items

CREATE TABLE wl_iwli (
	idH {type BIGINT} NOT NULL,
	idL {type BIGINT} NOT NULL,
	title {type LONGVARCHAR},
	description {type LONGVARCHAR},
	iconIDH {type BIGINT},
	iconIDL {type BIGINT},
	groupID_h {type BIGINT},
	groupID_l {type BIGINT},
	processType {type VARCHAR(254)},
	processTemplateVersion {type VARCHAR(254)},
	processTemplateName {type VARCHAR(254)},
	processInstanceName {type VARCHAR(1024)},
	state {type VARCHAR(64)},
	suppressed {type BOOLEAN} NOT NULL,
	priority {type INTEGER},
	complexity {type BIGINT},
	activationDate {type BIGINT},
	assignmentDate {type BIGINT},
	escalationDate {type BIGINT},
	dueDate {type BIGINT},
	assignedAgentID {type BIGINT},
	assignedOrgPositionID {type BIGINT},
	assignedAgentName {type VARCHAR(255)},
	assignedOrgPositionName {type VARCHAR(255)},
	currentEscalationLevel {type INTEGER},
	currentDelegationLevel {type INTEGER},
	serializedUserAttributes {type BLOB},
	staffAssignmentRule {type LONGVARCHAR},
	escalationHandlingProcedureID {type VARCHAR(254)},
	distribHandlingProcedureID {type VARCHAR(254)},
	delegationHandlingProcedureID {type VARCHAR(254)},
	availableStateDelegationIndex {type INTEGER},
	parameterDataContext {type BLOB},
	activityType {type VARCHAR(254)},
	supportedPlugins {type BLOB},
	pluginDatas {type BLOB},
	itemStored {type BOOLEAN} NOT NULL,
	CONSTRAINT WL_Iwli_PK PRIMARY KEY (idH, idL)
);

CREATE INDEX WL_Iwli_Group_IX ON wl_iwli (groupID_h, groupID_l);

-- The activity (or top level process instance) an item stands for.
CREATE TABLE wl_act (
	instanceID_h {type BIGINT},
	instanceID_l {type BIGINT},
	instanceLogId_h {type BIGINT},
	instanceLogId_l {type BIGINT},
	baseTemplateID_h {type BIGINT},
	baseTemplateID_l {type BIGINT},
	nodeID {type INTEGER},
	iteration {type INTEGER},
	executionManagerURIs {type LONGVARCHAR},
	runtimeManagerURIs {type LONGVARCHAR},
	ebpType {type SMALLINT},
	isSuspensable {type BOOLEAN} NOT NULL,
	isResetable {type BOOLEAN} NOT NULL,
	isCloseable {type BOOLEAN} NOT NULL,
	serializedUserAttributes {type BLOB},
	supportsViewOnly {type BOOLEAN} NOT NULL,
	executableComponentName {type VARCHAR(1024)},
	idH {type BIGINT} NOT NULL,
	idL {type BIGINT} NOT NULL,
	guiContextID {type VARCHAR(254)},
	CONSTRAINT WL_Act_PK PRIMARY KEY (idH, idL),
	CONSTRAINT WL_Act_Iwli_FK FOREIGN KEY (idH, idL) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE INDEX WL_Act_Node_IX ON wl_act (instanceID_h, instanceID_l, nodeID, iteration);

-- The worklists in which an item is available.
CREATE TABLE wl_asw (
	idH {type BIGINT} NOT NULL,
	idL {type BIGINT} NOT NULL,
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	CONSTRAINT WL_Asw_PK PRIMARY KEY (itemID_h, itemID_l, idH, idL),
	CONSTRAINT WL_Asw_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

-- The settings of an item in one worklist.
CREATE TABLE wl_iwlis (
	isEmpty {type BOOLEAN} NOT NULL,
	title {type LONGVARCHAR},
	description {type LONGVARCHAR},
	priority {type INTEGER},
	dueDate {type BIGINT},
	dueDateEscalationID {type VARCHAR(254)},
	resubmissionDate {type BIGINT},
	escalationDate {type BIGINT},
	serializedUserAttributes {type BLOB},
	supportedPlugins {type BLOB},
	pluginDatas {type BLOB},
	worklistID_h {type BIGINT} NOT NULL,
	worklistID_l {type BIGINT} NOT NULL,
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	CONSTRAINT WL_Iwlis_PK PRIMARY KEY (worklistID_h, worklistID_l, itemID_h, itemID_l),
	CONSTRAINT WL_Iwlis_Iwl_FK FOREIGN KEY (worklistID_h, worklistID_l) REFERENCES wl_iwl (idH, idL) ON DELETE CASCADE,
	CONSTRAINT WL_Iwlis_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE INDEX WL_Iwlis_Item_IX ON wl_iwlis (itemID_h, itemID_l);

-- The delegation history of an item (steps by seqNr) and the recipients of each step.
CREATE TABLE wl_del (
	delegatorAgentID {type BIGINT},
	delegatorOrgPositionID {type BIGINT},
	delegatorAgentName {type VARCHAR(255)},
	delegatorOrgPositionName {type VARCHAR(255)},
	comment_ {type LONGVARCHAR},
	seqNr {type INTEGER} NOT NULL,
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	CONSTRAINT WL_Del_PK PRIMARY KEY (itemID_h, itemID_l, seqNr),
	CONSTRAINT WL_Del_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE TABLE wl_hasdr (
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	seqNr {type INTEGER} NOT NULL,
	agentID {type BIGINT},
	orgPositionID {type BIGINT},
	agentName {type VARCHAR(255)},
	orgPositionName {type VARCHAR(255)},
	CONSTRAINT WL_Hasdr_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE INDEX WL_Hasdr_IX ON wl_hasdr (itemID_h, itemID_l, seqNr);

-- The enquiries of an item (by seqNr) and their recipients.
CREATE TABLE wl_enq (
	originatorAgentID {type BIGINT},
	originatorOrgPositionID {type BIGINT},
	originatorAgentName {type VARCHAR(255)},
	originatorOrgPositionName {type VARCHAR(255)},
	question {type LONGVARCHAR},
	reply {type LONGVARCHAR},
	hasReply {type BOOLEAN} NOT NULL,
	replierAgentID {type BIGINT},
	replierOrgPositionID {type BIGINT},
	replierAgentName {type VARCHAR(255)},
	replierOrgPositionName {type VARCHAR(255)},
	seqNr {type BIGINT} NOT NULL,
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	CONSTRAINT WL_Enq_PK PRIMARY KEY (itemID_h, itemID_l, seqNr),
	CONSTRAINT WL_Enq_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE TABLE wl_haser (
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	seqNr {type INTEGER} NOT NULL,
	agentID {type BIGINT},
	orgPositionID {type BIGINT},
	agentName {type VARCHAR(255)},
	orgPositionName {type VARCHAR(255)},
	CONSTRAINT WL_Haser_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE INDEX WL_Haser_IX ON wl_haser (itemID_h, itemID_l, seqNr);

-- ----------------------------------------------------------------------- groups

-- The activity groups (name and execution context).
CREATE TABLE wl_groups (
	groupID_h {type BIGINT} NOT NULL,
	groupID_l {type BIGINT} NOT NULL,
	groupName {type VARCHAR(254)},
	groupExecutionContext {type VARCHAR(4000)},
	CONSTRAINT WL_Groups_PK PRIMARY KEY (groupID_h, groupID_l)
);

-- The grouping items (items standing for a group) in each worklist.
CREATE TABLE wl_iwligroups (
	worklistID_h {type BIGINT} NOT NULL,
	worklistID_l {type BIGINT} NOT NULL,
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	groupID_h {type BIGINT},
	groupID_l {type BIGINT},
	serializedUserAttributes {type BLOB},
	CONSTRAINT WL_Iwligroups_PK PRIMARY KEY (worklistID_h, worklistID_l, itemID_h, itemID_l),
	CONSTRAINT WL_Iwligroups_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE INDEX WL_Iwligroups_Group_IX ON wl_iwligroups (groupID_h, groupID_l);

-- ----------------------------------------------------------------------- substitutions

-- The items a worklist holds as substitute (IDs from WL_IwlsiID), and the absent agents each
-- stands in for (as in SQLConstants.QUERY_CREATE_SUBSTITUTED_ITEMS_TABLE and
-- QUERY_CREATE_SUBSTITUTION_ORIGINATORS_TABLE).
CREATE TABLE wl_iwlsi (
	ID_ {type BIGINT} NOT NULL,
	worklistID_h {type BIGINT} NOT NULL,
	worklistID_l {type BIGINT} NOT NULL,
	itemID_h {type BIGINT} NOT NULL,
	itemID_l {type BIGINT} NOT NULL,
	CONSTRAINT WL_Iwlsi_PK PRIMARY KEY (ID_),
	CONSTRAINT WL_Iwlsi_UNI UNIQUE (itemID_h, itemID_l, worklistID_h, worklistID_l),
	CONSTRAINT WL_Iwlsi_Iwl_FK FOREIGN KEY (worklistID_h, worklistID_l) REFERENCES wl_iwl (idH, idL) ON DELETE CASCADE,
	CONSTRAINT WL_Iwlsi_Iwli_FK FOREIGN KEY (itemID_h, itemID_l) REFERENCES wl_iwli (idH, idL) ON DELETE CASCADE
);

CREATE TABLE wl_iwlso (
	iwlsiID {type BIGINT} NOT NULL,
	absentAgentID {type BIGINT} NOT NULL,
	absentOrgPositionID {type BIGINT} NOT NULL,
	absentAgentName {type LONGVARCHAR} NOT NULL,
	absentOrgPositionName {type LONGVARCHAR} NOT NULL,
	CONSTRAINT WL_Iwlso_PK PRIMARY KEY (iwlsiID, absentAgentID, absentOrgPositionID),
	CONSTRAINT WL_Iwlso_Iwlsi_FK FOREIGN KEY (iwlsiID) REFERENCES wl_iwlsi (ID_) ON DELETE CASCADE
);

{createSeq "WL_IwlsiID" start=1};
