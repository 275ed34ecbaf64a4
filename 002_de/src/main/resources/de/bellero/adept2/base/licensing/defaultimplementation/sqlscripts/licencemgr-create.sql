-- Creates the tables of the licence storage (DefaultLicenceStorage) on an empty database.
--
-- Statements end with ';'. {type X} is replaced by the column type of the database for the
-- JDBC type X (see SQLTools).

-- The signed data of the licence manager by type (e.g. 3: violations), one row per time it was
-- written (milliseconds, UTC).
CREATE TABLE LicenceData (
	dataType {type INTEGER} NOT NULL,
	dataFrom {type BIGINT} NOT NULL,
	data {type BLOB},
	CONSTRAINT LicenceData_PK PRIMARY KEY (dataType, dataFrom)
);

-- The logged licence violations: time (milliseconds, UTC), type and value.
CREATE TABLE ViolationLog (
	violationTime {type BIGINT} NOT NULL,
	violationType {type VARCHAR(254)},
	violationValue {type BIGINT}
);
