-- Creates the tables of the SQL activity repository storage (SQLActivityRepositoryStorage) on an
-- empty database, directly at the latest schema version.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).
--
-- The entities are versioned: each row is one revision of an entity (revision; branch NULL for
-- released rows, the branch number for rows under development; state: code of model.common.State)
-- and has an internal ID (ID_, from the sequence of its table). UUIDs are stored as pairs of
-- BIGINT columns (.._hi: most, .._lo: least significant bits), times in milliseconds. Strings
-- may hold the markers of AbstractSQLSubStorage.setString (NULL: inherited); configurations,
-- plug-in data, user attributes and signatures are stored as bytes.

-- ----------------------------------------------------------------------- revisions and branches

CREATE TABLE AR_Revisions (
	revisionNo {type BIGINT} NOT NULL,
	timestamp_ {type BIGINT},
	agentID {type BIGINT},
	agentUserName {type VARCHAR(255)},
	agentOrgposID {type BIGINT},
	agentOrgposName {type VARCHAR(255)},
	comment_ {type LONGVARCHAR},
	CONSTRAINT AR_Revisions_PK PRIMARY KEY (revisionNo)
);

CREATE TABLE AR_Branches (
	branchNo {type BIGINT} NOT NULL,
	baseRevision {type BIGINT},
	creationTime {type BIGINT},
	creationAgentID {type BIGINT},
	creationAgentUserName {type VARCHAR(255)},
	creationAgentOrgposID {type BIGINT},
	creationAgentOrgposName {type VARCHAR(255)},
	modificationTime {type BIGINT},
	modificationAgentID {type BIGINT},
	modificationAgentUserName {type VARCHAR(255)},
	modificationAgentOrgposID {type BIGINT},
	modificationAgentOrgposName {type VARCHAR(255)},
	comment_ {type LONGVARCHAR},
	CONSTRAINT AR_Branches_PK PRIMARY KEY (branchNo)
);

-- ----------------------------------------------------------------------- identifiers, resources, icons

CREATE TABLE AR_Identifiers (
	ID_ {type BIGINT} NOT NULL,
	id_hi {type BIGINT} NOT NULL,
	id_lo {type BIGINT} NOT NULL,
	name {type VARCHAR(254)},
	description {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_Ids_PK PRIMARY KEY (ID_),
	CONSTRAINT AR_Ids_UQ UNIQUE (id_hi, id_lo, revision, branch)
);

CREATE TABLE AR_Resources (
	ID_ {type BIGINT} NOT NULL,
	id_hi {type BIGINT} NOT NULL,
	id_lo {type BIGINT} NOT NULL,
	name {type VARCHAR(254)},
	description {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	data {type BLOB},
	CONSTRAINT AR_Res_PK PRIMARY KEY (ID_),
	CONSTRAINT AR_Res_UQ UNIQUE (id_hi, id_lo, revision, branch)
);

CREATE TABLE AR_Icons (
	ID_ {type BIGINT} NOT NULL,
	id_hi {type BIGINT} NOT NULL,
	id_lo {type BIGINT} NOT NULL,
	name {type VARCHAR(254)},
	description {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_Icons_PK PRIMARY KEY (ID_)
);

CREATE INDEX AR_Icons_IX ON AR_Icons (id_hi, id_lo);

-- The images of an icon (ID_ of AR_Icons) by size.
CREATE TABLE AR_Icons_Data (
	ID_ {type BIGINT} NOT NULL,
	iconID {type BIGINT} NOT NULL,
	width {type INTEGER} NOT NULL,
	height {type INTEGER} NOT NULL,
	data {type BLOB},
	CONSTRAINT AR_IcDa_PK PRIMARY KEY (ID_),
	CONSTRAINT AR_IcDa_UQ UNIQUE (iconID, width, height)
);

-- ----------------------------------------------------------------------- components, operations, configuration sets, templates

CREATE TABLE AR_ECDs (
	ID_ {type BIGINT} NOT NULL,
	name {type VARCHAR(254)} NOT NULL,
	devDescription {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	implementationClass {type VARCHAR(1024)},
	classPath {type LONGVARCHAR},
	classLoaderUsage {type SMALLINT},
	sysCompSignature {type BLOB},
	guiContextID {type VARCHAR(254)},
	executionControlProperties {type SMALLINT},
	iconID_hi {type BIGINT},
	iconID_lo {type BIGINT},
	licence {type LONGVARCHAR},
	configurationDescription {type BLOB},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_ECDs_PK PRIMARY KEY (ID_)
);

CREATE INDEX AR_ECDs_IX ON AR_ECDs (name);

CREATE TABLE AR_Operations (
	ID_ {type BIGINT} NOT NULL,
	ecName {type VARCHAR(254)} NOT NULL,
	name {type VARCHAR(254)} NOT NULL,
	description {type LONGVARCHAR},
	devDescription {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	implementationClass {type VARCHAR(1024)},
	classPath {type LONGVARCHAR},
	classLoaderUsage {type SMALLINT},
	sysCompSignature {type BLOB},
	guiContextID {type VARCHAR(254)},
	executionControlProperties {type SMALLINT},
	supportsViewOnly {type BOOLEAN} NOT NULL,
	supportsTestExecution {type BOOLEAN} NOT NULL,
	iconID_hi {type BIGINT},
	iconID_lo {type BIGINT},
	licence {type LONGVARCHAR},
	configurationDescription {type BLOB},
	configuration {type BLOB},
	testConfiguration {type BLOB},
	parameterChangePolicy {type SMALLINT},
	staffAssignmentRule {type LONGVARCHAR},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_Operations_PK PRIMARY KEY (ID_)
);

CREATE INDEX AR_Operations_IX ON AR_Operations (ecName, name);

CREATE TABLE AR_CSs (
	ID_ {type BIGINT} NOT NULL,
	name {type VARCHAR(254)} NOT NULL,
	devDescription {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_CSs_PK PRIMARY KEY (ID_)
);

CREATE INDEX AR_CSs_IX ON AR_CSs (name);

-- The entries of a configuration set (ID_ of AR_CSs) for a component or operation.
CREATE TABLE AR_CSs_Entries (
	ID_ {type BIGINT} NOT NULL,
	csID {type BIGINT} NOT NULL,
	ecName {type VARCHAR(254)},
	opName {type VARCHAR(254)},
	configurationDescription {type BLOB},
	configuration {type BLOB},
	testConfiguration {type BLOB},
	staffAssignmentRule {type LONGVARCHAR},
	CONSTRAINT AR_CSsEntr_PK PRIMARY KEY (ID_),
	CONSTRAINT AR_CSsEntr_UQ UNIQUE (csID, ecName, opName)
);

CREATE TABLE AR_ATDs (
	ID_ {type BIGINT} NOT NULL,
	ecName {type VARCHAR(254)},
	opName {type VARCHAR(254)},
	configurationSetName {type VARCHAR(254)},
	id_hi {type BIGINT},
	id_lo {type BIGINT},
	name {type VARCHAR(254)},
	description {type LONGVARCHAR},
	devDescription {type LONGVARCHAR},
	revision {type BIGINT},
	branch {type BIGINT},
	state {type SMALLINT},
	implementationClass {type VARCHAR(1024)},
	classPath {type LONGVARCHAR},
	classLoaderUsage {type SMALLINT},
	sysCompSignature {type BLOB},
	guiContextID {type VARCHAR(254)},
	executionControlProperties {type SMALLINT},
	supportsViewOnly {type BOOLEAN},
	supportsTestExecution {type BOOLEAN},
	iconID_hi {type BIGINT},
	iconID_lo {type BIGINT},
	licence {type LONGVARCHAR},
	configurationDescription {type BLOB},
	configuration {type BLOB},
	testConfiguration {type BLOB},
	parameterChangePolicy {type SMALLINT},
	staffAssignmentRule {type LONGVARCHAR},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_ATDs_PK PRIMARY KEY (ID_)
);

CREATE INDEX AR_ATDs_IX ON AR_ATDs (ecName, opName, name);

-- ----------------------------------------------------------------------- parameters

-- The parameters of an operation (opID) or an activity template (atdID), both ID_ of the owner;
-- removed parameters keep a row (removed).
CREATE TABLE AR_Parameters (
	ID_ {type BIGINT} NOT NULL,
	opID {type BIGINT},
	atdID {type BIGINT},
	accessType {type SMALLINT},
	name {type VARCHAR(254)},
	removed {type BOOLEAN} NOT NULL,
	description {type LONGVARCHAR},
	devDescription {type LONGVARCHAR},
	dataType {type SMALLINT},
	udtName {type VARCHAR(254)},
	identifierID_hi {type BIGINT},
	identifierID_lo {type BIGINT},
	isOptional {type BOOLEAN},
	isVirtual {type BOOLEAN},
	isFailure {type BOOLEAN},
	defaultValue {type LONGVARCHAR},
	configurationDescription {type BLOB},
	configuration {type BLOB},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_Param_PK PRIMARY KEY (ID_),
	CONSTRAINT AR_Param_UQ UNIQUE (opID, atdID, accessType, name)
);

-- The parameter templates of a component (ecdID), operation (opID), configuration set (csID,
-- with csECName and csOpName for its entries) or activity template (atdID).
CREATE TABLE AR_ParameterTemplates (
	ID_ {type BIGINT} NOT NULL,
	ecdID {type BIGINT},
	opID {type BIGINT},
	csID {type BIGINT},
	csECName {type VARCHAR(254)},
	csOpName {type VARCHAR(254)},
	atdID {type BIGINT},
	templateName {type VARCHAR(254)},
	removed {type BOOLEAN} NOT NULL,
	templateDescription {type LONGVARCHAR},
	accessType {type SMALLINT},
	name {type VARCHAR(254)},
	description {type LONGVARCHAR},
	dataType {type SMALLINT},
	udtName {type VARCHAR(254)},
	identifierID_hi {type BIGINT},
	identifierID_lo {type BIGINT},
	isOptional {type BOOLEAN},
	isVirtual {type BOOLEAN},
	isFailure {type BOOLEAN},
	defaultValue {type LONGVARCHAR},
	configurationDescription {type BLOB},
	configuration {type BLOB},
	pluginData {type BLOB},
	userAttributes {type BLOB},
	CONSTRAINT AR_ParTemp_PK PRIMARY KEY (ID_),
	CONSTRAINT AR_ParTemp_UQ UNIQUE (ecdID, opID, csID, csECName, csOpName, atdID, templateName)
);

-- ----------------------------------------------------------------------- the predefined revision #0

-- The empty repository; the first branch is based on it (SQLRevisionStorage expects it).
INSERT INTO AR_Revisions (revisionNo, timestamp_, comment_) VALUES (0, 0, 'empty repository');

-- ----------------------------------------------------------------------- sequences

{createSeq "AR_RevisionNo" start=1};
{createSeq "AR_BranchNo" start=1};
{createSeq "AR_IdID" start=1};
{createSeq "AR_EcdID" start=1};
{createSeq "AR_OpID" start=1};
{createSeq "AR_CsID" start=1};
{createSeq "AR_CSEntrID" start=1};
{createSeq "AR_AtdID" start=1};
{createSeq "AR_ParamID" start=1};
{createSeq "AR_ParTempID" start=1};
{createSeq "AR_IconID" start=1};
{createSeq "AR_IcDaID" start=1};
{createSeq "AR_ResID" start=1};
