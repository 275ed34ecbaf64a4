-- Creates the table of the resource model manager (DefaultResModelManager) on an empty database:
-- the resource model is kept as one XML document in the row with ID 1.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X (see SQLTools).

CREATE TABLE RMM_ResourceModel (
	ID {type INTEGER} NOT NULL,
	ResModel {type SQLXML},
	CONSTRAINT RMM_ResourceModel_PK PRIMARY KEY (ID)
);
