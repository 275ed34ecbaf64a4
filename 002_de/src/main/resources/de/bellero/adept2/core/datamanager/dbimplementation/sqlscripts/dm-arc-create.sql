-- Creates the archive tables of the data manager (archiveInstance moves the data of an instance
-- there): the data elements with their latest and latest external value, and all values and
-- external values. Columns as in dm-create.sql.

CREATE TABLE dataElementsArchive (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	type {type VARCHAR(254)},
	isNull_ {type BOOLEAN},
	latestBooleanValue {type BOOLEAN},
	latestIntegerValue {type BIGINT},
	latestFloatValue {type DOUBLE},
	latestStringValue {type LONGVARCHAR},
	latestBLOBValue {type BLOB},
	externalBooleanValue {type BOOLEAN},
	externalIntegerValue {type BIGINT},
	externalFloatValue {type DOUBLE},
	externalStringValue {type LONGVARCHAR},
	externalBLOBValue {type BLOB},
	CONSTRAINT DM_DataElementsArchive_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID)
);

CREATE TABLE dataValuesArchive (
	instanceID_hi {type BIGINT} NOT NULL,
	instanceID_lo {type BIGINT} NOT NULL,
	dataElementID {type INTEGER} NOT NULL,
	nodeID {type INTEGER},
	iteration {type INTEGER},
	createTime {type TIMESTAMP},
	agent {type BIGINT},
	orgPosition {type BIGINT},
	valid {type SMALLINT},
	isNull_ {type BOOLEAN} NOT NULL,
	BooleanValue {type BOOLEAN},
	IntegerValue {type BIGINT},
	FloatValue {type DOUBLE},
	StringValue {type LONGVARCHAR},
	BLOBValue {type BLOB}
);

CREATE INDEX DM_DataValuesArchive_IX ON dataValuesArchive (instanceID_hi, instanceID_lo, dataElementID);

CREATE TABLE externalDataValuesArchive (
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
	CONSTRAINT DM_ExtDataValuesArchive_PK PRIMARY KEY (instanceID_hi, instanceID_lo, dataElementID, createTime)
);
