-- Creates the tables of the database data manager (DbDataManager) on an empty database,
-- directly at the latest schema version; dm-types.sql then registers the basic data types and
-- dm-arc-create.sql creates the archive tables.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).
--
-- UUIDs are stored as pairs of BIGINT columns (.._hi: most, .._lo: least significant bits); the
-- instanceID_hi/_lo columns of the data tables hold the log ID of the instance. A value is kept
-- in the column of its type (BooleanValue, IntegerValue (also dates in milliseconds),
-- FloatValue, StringValue, BLOBValue (URIs and user defined types)); the others stay NULL.

-- ----------------------------------------------------------------------- data types and functions

-- The basic (dm-types.sql) and user defined data types.
CREATE TABLE dataTypes (
	dataType {type VARCHAR(254)} NOT NULL,
	isUserDefined {type SMALLINT} NOT NULL,
	CONSTRAINT DM_DataTypes_PK PRIMARY KEY (dataType)
);

-- The functions of user defined types.
CREATE TABLE userDefinedFunctions (
	userDefinedtype {type VARCHAR(254)} NOT NULL,
	functionName {type VARCHAR(254)} NOT NULL,
	returnType {type VARCHAR(254)},
	body {type CLOB},
	implLang {type VARCHAR(254)},
	CONSTRAINT DM_UDF_PK PRIMARY KEY (userDefinedtype, functionName)
);

-- ----------------------------------------------------------------------- instances

-- The current log ID of each instance ID.
CREATE TABLE instanceIDMapping (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	instanceLogID_hi {type BIGINT} NOT NULL,
	instanceLogID_lo {type BIGINT} NOT NULL,
	CONSTRAINT DM_InstanceIDMapping_PK PRIMARY KEY (instanceLogID_hi, instanceLogID_lo)
);

CREATE INDEX DM_InstanceIDMapping_IX ON instanceIDMapping (instanceID_hi, instanceID_lo);

-- The data elements of an instance with their type (basic type name or name of the user
-- defined type).
CREATE TABLE dataElements (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	type {type VARCHAR(254)},
	CONSTRAINT DM_DataElements_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID)
);

-- ----------------------------------------------------------------------- savepoints and values

-- The savepoints of the node iterations (IDs from DM_SavepointId); a savepoint is valid (1)
-- once its node committed, an implicit savepoint has no name.
CREATE TABLE DM_Savepoint (
	ID_ {type BIGINT} NOT NULL,
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	nodeID {type INTEGER},
	iteration {type INTEGER},
	createTime {type TIMESTAMP},
	agent {type BIGINT},
	orgPosition {type BIGINT},
	savepointName {type VARCHAR(254)},
	valid {type SMALLINT} NOT NULL,
	CONSTRAINT DM_Savepoint_PK PRIMARY KEY (ID_)
);

CREATE INDEX DM_Savepoint_Node_IX ON DM_Savepoint (instanceID_hi, instanceID_lo, nodeID, iteration);

-- The values written at a savepoint.
CREATE TABLE DM_DataValue (
	isNull_ {type BOOLEAN} NOT NULL,
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type LONGVARCHAR},
	BLOBValue {type BLOB},
	savepoint_ID {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	CONSTRAINT DM_DataValue_PK PRIMARY KEY (savepoint_ID, dataElementID),
	CONSTRAINT DM_DataValue_Savepoint_FK FOREIGN KEY (savepoint_ID) REFERENCES DM_Savepoint (ID_) ON DELETE CASCADE
);

-- The serialised session state of a savepoint.
CREATE TABLE DM_SessionState (
	sessionState {type BLOB},
	savepoint_ID {type BIGINT} NOT NULL,
	CONSTRAINT DM_SessionState_PK PRIMARY KEY (savepoint_ID),
	CONSTRAINT DM_SessionState_Savepoint_FK FOREIGN KEY (savepoint_ID) REFERENCES DM_Savepoint (ID_) ON DELETE CASCADE
);

-- The values written from outside of the process.
CREATE TABLE externalDataValues (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	createTime {type TIMESTAMP} NOT NULL,
	agent {type BIGINT},
	orgPosition {type BIGINT},
	isNull_ {type BOOLEAN} NOT NULL,
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type LONGVARCHAR},
	BLOBValue {type BLOB},
	CONSTRAINT DM_ExternalDataValues_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID, createTime)
);

-- ----------------------------------------------------------------------- data containers

-- The data containers of instances (IDs from DM_InstDataContId): instance data containers
-- (isIdc) or the containers of activities (instance ID, node, iteration).
CREATE TABLE DM_InstanceDataContainer (
	ID_ {type BIGINT} NOT NULL,
	instanceLogId_hi {type BIGINT} NOT NULL,
	instanceLogId_lo {type BIGINT} NOT NULL,
	instanceId_hi {type BIGINT},
	instanceId_lo {type BIGINT},
	nodeId {type INTEGER},
	nodeIteration {type INTEGER},
	readOnly {type BOOLEAN},
	isIdc {type BOOLEAN},
	CONSTRAINT DM_InstDataCont_PK PRIMARY KEY (ID_)
);

CREATE INDEX DM_InstDataCont_Log_IX ON DM_InstanceDataContainer (instanceLogId_hi, instanceLogId_lo);

-- The input (inputParam) and output parameters of a data container; dataType is the code of
-- the data type, udtType the name of a user defined type.
CREATE TABLE DM_IdcParameter (
	idc_ID {type BIGINT} NOT NULL,
	paramName {type VARCHAR(254)} NOT NULL,
	inputParam {type BOOLEAN} NOT NULL,
	dataType {type INTEGER},
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type LONGVARCHAR},
	BLOBValue {type BLOB},
	udtType {type VARCHAR(254)},
	CONSTRAINT DM_IdcParameter_PK PRIMARY KEY (idc_ID, paramName, inputParam),
	CONSTRAINT DM_IdcParameter_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE
);

CREATE TABLE DM_IdcUserAttribute (
	idc_ID {type BIGINT} NOT NULL,
	uaKey {type VARCHAR(254)} NOT NULL,
	uaValue {type LONGVARCHAR},
	CONSTRAINT DM_IdcUserAttribute_PK PRIMARY KEY (idc_ID, uaKey),
	CONSTRAINT DM_IdcUserAttribute_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE
);

-- The supported plug-ins of a data container and their data (no data: NULL key and value).
CREATE TABLE DM_IdcPlugin (
	idc_ID {type BIGINT} NOT NULL,
	pluginID {type VARCHAR(254)} NOT NULL,
	pluginExtensionPointID {type VARCHAR(254)} NOT NULL,
	dataKey {type VARCHAR(254)},
	dataValue {type LONGVARCHAR},
	CONSTRAINT DM_IdcPlugin_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE
);

CREATE INDEX DM_IdcPlugin_IX ON DM_IdcPlugin (idc_ID);

-- The unsaved savepoints of a data container (IDs from DM_IdcSpId) and their parameter values.
CREATE TABLE DM_IdcSavepoint (
	ID_ {type BIGINT} NOT NULL,
	idc_ID {type BIGINT} NOT NULL,
	savepointName {type VARCHAR(254)},
	sessionState {type BLOB},
	CONSTRAINT DM_IdcSavepoint_PK PRIMARY KEY (ID_),
	CONSTRAINT DM_IdcSavepoint_Idc_FK FOREIGN KEY (idc_ID) REFERENCES DM_InstanceDataContainer (ID_) ON DELETE CASCADE
);

CREATE TABLE DM_IdcSpParameter (
	sp_ID {type BIGINT} NOT NULL,
	paramName {type VARCHAR(254)} NOT NULL,
	dataType {type INTEGER},
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type LONGVARCHAR},
	BLOBValue {type BLOB},
	udtType {type VARCHAR(254)},
	CONSTRAINT DM_IdcSpParameter_PK PRIMARY KEY (sp_ID, paramName),
	CONSTRAINT DM_IdcSpParameter_Sp_FK FOREIGN KEY (sp_ID) REFERENCES DM_IdcSavepoint (ID_) ON DELETE CASCADE
);

{createSeq "DM_SavepointId" start=1};
{createSeq "DM_InstDataContId" start=1};
{createSeq "DM_IdcSpId" start=1};
