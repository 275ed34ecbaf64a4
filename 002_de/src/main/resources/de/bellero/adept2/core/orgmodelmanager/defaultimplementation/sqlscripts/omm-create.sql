-- Creates the tables of the org model manager (DefaultOrgModelManager) on an empty database,
-- directly at the latest schema version; omm-defaultattributes.sql then describes the default
-- attributes in the meta data tables.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).
--
-- Each entity type has a table OM_<type> (names in SQLTableNames, EntityType): the ID, the flag
-- enabled (1 or 0), the attributes (INTEGER attributes are BIGINT, FLOAT DOUBLE, STRING
-- VARCHAR(size hint), TIMESTAMP TIMESTAMP; see OmmDefImplTools.dataTypeToSqlType) and the hidden
-- attributes, among them the references of the 1:M relations to the left-hand entity. Its table
-- OM_<type>Meta describes the attributes, its sequence OM_<type>Seq gives the IDs of new
-- entities (the reserved system entities have negative IDs).

CREATE TABLE OM_Agent (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	userName {type VARCHAR(255)} NOT NULL,
	password {type VARCHAR(255)},
	hashalg {type VARCHAR(20)},
	firstName {type VARCHAR(50)},
	lastName {type VARCHAR(50)},
	email {type VARCHAR(200)},
	locale {type VARCHAR(20)},
	CONSTRAINT OM_Agent_PK PRIMARY KEY (id),
	CONSTRAINT OM_Agent_UQ UNIQUE (userName)
);

CREATE TABLE OM_AgentMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_AgentMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_AgentSeq" start=1};

CREATE TABLE OM_OrgPosition (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	name {type VARCHAR(255)},
	orgUnitId {type BIGINT},
	CONSTRAINT OM_OrgPosition_PK PRIMARY KEY (id)
);

CREATE TABLE OM_OrgPositionMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_OrgPositionMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_OrgPositionSeq" start=1};

CREATE TABLE OM_OrgUnit (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	name {type VARCHAR(255)},
	superOrgUnitId {type BIGINT},
	managerPositionId {type BIGINT},
	CONSTRAINT OM_OrgUnit_PK PRIMARY KEY (id)
);

CREATE TABLE OM_OrgUnitMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_OrgUnitMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_OrgUnitSeq" start=1};

CREATE TABLE OM_OrgGroup (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	name {type VARCHAR(255)},
	CONSTRAINT OM_OrgGroup_PK PRIMARY KEY (id)
);

CREATE TABLE OM_OrgGroupMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_OrgGroupMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_OrgGroupSeq" start=1};

CREATE TABLE OM_ProjectGroup (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	name {type VARCHAR(255)},
	superProjectGroupId {type BIGINT},
	CONSTRAINT OM_ProjectGroup_PK PRIMARY KEY (id)
);

CREATE TABLE OM_ProjectGroupMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_ProjectGroupMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_ProjectGroupSeq" start=1};

CREATE TABLE OM_Ability (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	name {type VARCHAR(255)},
	CONSTRAINT OM_Ability_PK PRIMARY KEY (id)
);

CREATE TABLE OM_AbilityMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_AbilityMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_AbilitySeq" start=1};

CREATE TABLE OM_Role (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	name {type VARCHAR(255)},
	superRoleId {type BIGINT},
	CONSTRAINT OM_Role_PK PRIMARY KEY (id)
);

CREATE TABLE OM_RoleMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_RoleMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_RoleSeq" start=1};

CREATE TABLE OM_SubstitutionRule (
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT} DEFAULT 1 NOT NULL,
	orgPositionId {type BIGINT},
	substituteId {type BIGINT},
	roleId {type BIGINT},
	CONSTRAINT OM_SubstitutionRule_PK PRIMARY KEY (id)
);

CREATE TABLE OM_SubstitutionRuleMeta (
	attrName {type VARCHAR(128)} NOT NULL,
	dataType {type VARCHAR(20)} NOT NULL,
	sizeHint {type INTEGER},
	omExtension {type VARCHAR(254)},
	mappedTo {type VARCHAR(254)},
	imported {type BOOLEAN} DEFAULT FALSE NOT NULL,
	readOnly {type BOOLEAN} DEFAULT FALSE NOT NULL,
	CONSTRAINT OM_SubstitutionRuleMeta_PK PRIMARY KEY (attrName)
);

{createSeq "OM_SubstitutionRuleSeq" start=1};

-- ----------------------------------------------------------------------- N:M relations

CREATE TABLE OM_OrgPositionOccupation (
	orgPositionId {type BIGINT} NOT NULL,
	agentId {type BIGINT} NOT NULL,
	CONSTRAINT OM_OrgPositionOccupation_PK PRIMARY KEY (orgPositionId, agentId)
);

CREATE INDEX OM_OrgPositionOccupation_IX ON OM_OrgPositionOccupation (agentId);

CREATE TABLE OM_OrgPositionDescription (
	orgPositionId {type BIGINT} NOT NULL,
	roleId {type BIGINT} NOT NULL,
	CONSTRAINT OM_OrgPositionDescription_PK PRIMARY KEY (orgPositionId, roleId)
);

CREATE INDEX OM_OrgPositionDescription_IX ON OM_OrgPositionDescription (roleId);

-- ----------------------------------------------------------------------- recursive relations

-- The transitive closures of the recursive relations, rebuilt by DefaultPolicyResolution: the
-- entity id reached from origin over depth steps, enabled (1) if all entities on the way are
-- (names: OmmDefImplTools.getRecTableName).

CREATE TABLE OMMRT_ORG_UNIT_SUBORDINATI_ltr (
	depth {type INTEGER} NOT NULL,
	origin {type BIGINT} NOT NULL,
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT}
);

CREATE TABLE OMMRT_ORG_UNIT_SUBORDINATI_rtl (
	depth {type INTEGER} NOT NULL,
	origin {type BIGINT} NOT NULL,
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT}
);

CREATE TABLE OMMRT_PROJECT_GROUP_SUBORD_ltr (
	depth {type INTEGER} NOT NULL,
	origin {type BIGINT} NOT NULL,
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT}
);

CREATE TABLE OMMRT_PROJECT_GROUP_SUBORD_rtl (
	depth {type INTEGER} NOT NULL,
	origin {type BIGINT} NOT NULL,
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT}
);

CREATE TABLE OMMRT_ROLE_SPECIALISATION_ltr (
	depth {type INTEGER} NOT NULL,
	origin {type BIGINT} NOT NULL,
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT}
);

CREATE TABLE OMMRT_ROLE_SPECIALISATION_rtl (
	depth {type INTEGER} NOT NULL,
	origin {type BIGINT} NOT NULL,
	id {type BIGINT} NOT NULL,
	enabled {type BIGINT}
);

-- ----------------------------------------------------------------------- org policy script services

-- The URIs of the services of each script type, numbered from 0 by idx (SQLQueries).
CREATE TABLE OM_PolicyScriptService (
	scriptType {type VARCHAR(254)} NOT NULL,
	idx {type INTEGER} NOT NULL,
	uris {type VARCHAR(4000)},
	lastContact {type TIMESTAMP},
	CONSTRAINT OM_PolicyScriptService_PK PRIMARY KEY (scriptType, idx)
);
