-- Creates the tables of the SQL global configuration storage (SQLGlobalConfigurationStorage) on
-- an empty database, directly at the latest schema version.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X, {createSeq "N" start=S} creates a sequence (see SQLTools).

-- The configurations of executable components, operations and activities by namespace (NULL
-- names for the more general levels); the XML documents are stored as bytes.
CREATE TABLE GC_Configurations (
	ID_ {type BIGINT} NOT NULL,
	namespace {type VARCHAR(254)} NOT NULL,
	ecName {type VARCHAR(254)},
	operationName {type VARCHAR(254)},
	activityName {type VARCHAR(254)},
	configuration {type BLOB},
	testConfiguration {type BLOB},
	CONSTRAINT GC_Conf_PK PRIMARY KEY (ID_),
	CONSTRAINT GC_Conf_UQ UNIQUE (namespace, ecName, operationName, activityName)
);

{createSeq "GC_ConfID" start=1};

-- The global (agentId and orgPosId NULL) and user configurations by namespace (as created by
-- the migration from version 2 to 3).
CREATE TABLE GC_UserConfs (
	ID_ {type BIGINT} NOT NULL,
	namespace {type VARCHAR(254)},
	agentId {type BIGINT},
	orgPosId {type BIGINT},
	configuration {type SQLXML},
	CONSTRAINT GC_UserConf_PK PRIMARY KEY (ID_)
);

{createSeq "GC_UserConfID" start=1};
